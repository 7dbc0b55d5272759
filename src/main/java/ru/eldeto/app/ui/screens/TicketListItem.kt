/*
 * Shows the ticket at index through TicketRow. Its remembered tap handler calls tap, then onOpen
 * with that ticket's id, and is rebuilt only when index, tap, onOpen or items change.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.TicketListItem(
    items: List<TicketItem>,
    index: Int,
    tap: () -> Unit,
    onOpen: (Int) -> Unit,
) {
    val item = items[index]
    val onItemTap = remember(index, tap, onOpen, items) {
        {
            tap()
            onOpen(items[index].id)
        }
    }
    TicketRow(item, onItemTap)
}
