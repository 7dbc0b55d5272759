/*
 * Renders one award as a NextGoalCard lazy list item, forwarding its click to onOpen.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class AwardsNextGoalItem(
    private val item: AwardItem,
    private val onOpen: (AwardItem) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // Remembered per onOpen and item, so recomposition reuses the same click lambda.
        val onClick = remember(onOpen, item) { { onOpen(item) } }
        NextGoalCard(item, onClick = onClick)
    }
}
