package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.eldeto.app.data.LedgerItem

/** Отрисовывает строку операции по её позиции в списке. */
internal class AccountItemRow(
    private val items: List<LedgerItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must fall within items, so size the lazy list from this list.
        LedgerRow(items[index])
    }
}
