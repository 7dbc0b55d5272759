/*
 * Adapts MarkCheckCard into a LazyItemScope item lambda, passing both open callbacks through
 * unchanged so a lazy list can host the card as one item.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MarkCheckCardItem(
    private val onOpenWeb: (String, String) -> Unit,
    private val onOpenBook: (String) -> Unit,
) : @Composable
    LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        MarkCheckCard(
            onOpenWeb = onOpenWeb,
            onOpenBook = onOpenBook,
        )
    }
}
