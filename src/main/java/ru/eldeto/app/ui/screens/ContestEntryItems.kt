/*
 * Adds one grid item per contest entry, each drawn by EntryCard.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import ru.eldeto.app.data.ContestFull

/** Карточки работ участников; подача открыта только у активного конкурса. */
internal fun LazyGridScope.contestEntryItems(
    c: ContestFull,
    onOpenBook: (String) -> Unit,
    onLogin: () -> Unit,
    onReload: () -> Unit,
) {
    // Every card gets the same boolean, which is true only when c.active equals exactly 1.
    items(c.entries) { entry ->
        EntryCard(entry, c.active == 1, onOpenBook, onLogin, onReload)
    }
}
