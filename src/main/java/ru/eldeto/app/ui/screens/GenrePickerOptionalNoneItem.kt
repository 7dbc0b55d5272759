/*
 * Draws the leading pill of the optional genre list, which stands for choosing no genre. It uses
 * the muted background and counts as selected when selected is 0. Clicking it passes 0 to onPick.
 * The click lambda is remembered and rebuilt only when onPick changes.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import ru.eldeto.app.ui.theme.muted

internal class GenrePickerOptionalNoneItem(
    private val selected: Int,
    private val onPick: (Int) -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changedFlags: Int,
    ) {
        // The pill is skipped only when the caller's flags mark the inputs as unchanged and the
        // composer allows skipping.
        if (changedFlags and 0b0001_0001 != 0b0001_0000 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(-1926460735, changedFlags, -1, "ru.eldeto.app.ui.screens.GenrePickerOptional.<anonymous>.<anonymous>.<anonymous> (BookEditScreen.kt:570)")
            composer.startReplaceGroup(5004770)
            val changed = composer.changed(onPick)
            var onClick = composer.rememberedValue()
            if (changed || onClick === Composer.Empty) {
                // Id 0 means no genre, which matches the selected == 0 check below.
                onClick = { onPick(0) }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            LaChoicePill(
                label = "Нет",
                selected = selected == 0,
                onClick = onClick as () -> Unit,
                bg = muted,
                `$composer` = composer,
                `$changed` = 0b0110,
            )
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
