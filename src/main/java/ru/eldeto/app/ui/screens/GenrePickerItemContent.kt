/*
 * Draws one genre of a lazy list as a choice pill, looking the genre up by index in items. It
 * first works out whether its inputs changed, then either skips the group or builds the pill. The
 * pill is marked selected when the genre's id equals selected, and clicking it passes that id to
 * onPick.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import ru.eldeto.app.data.Genre

class GenrePickerItemContent(
    private val items: List<Genre>,
    private val selected: Int,
    private val onPick: (Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changedFlags: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changedFlags
        // When the caller's flags say nothing about scope, the composer is asked and a changed or
        // unchanged bit is recorded; index is handled the same way below.
        if (changedFlags and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if (changedFlags and 0b0011_0000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b0010_0000 else 0b0001_0000
        }
        // Skip only when neither the scope nor the index changed
        if (dirty and 0b1001_0011 != 0b1001_0010 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            val g = items[index]
            composer.startReplaceGroup(-1951762822)
            composer.startReplaceGroup(-1633490746)
            val changed = composer.changed(onPick) or composer.changed(g)
            var onClick = composer.rememberedValue()
            // The click action is rebuilt only when onPick or the genre changed, or nothing is
            // remembered yet, so later recompositions reuse the same instance.
            if (changed || onClick === Composer.Empty) {
                onClick = GenrePickGenreAction(onPick, g)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            LaChoicePill(
                label = g.name,
                selected = g.id == selected,
                onClick = onClick as () -> Unit,
                `$composer` = composer,
                `$changed` = 0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // Nothing is redrawn; the previous pill stays as it was.
            composer.skipToGroupEnd()
        }
    }
}
