/*
 * Renders the gold header above the participants' works, with the entry count in parentheses;
 * three entries give "(3)".
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import ru.eldeto.app.data.ContestFull
import ru.eldeto.app.ui.theme.gold

@Composable
internal fun LazyGridItemScope.ContestParticipantsHeader(c: ContestFull) {
    LaListHeader("Работы участников (${c.entries.size})", color = gold)
}
