/*
 * Wraps MarkHowCard as a LazyItemScope item lambda, passing onOpenWeb through so a lazy list can
 * show the card as one item.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MarkHowCardItem(
    private val onOpenWeb: (String, String) -> Unit,
) : @Composable
    LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        MarkHowCard(onOpenWeb = onOpenWeb)
    }
}
