package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class AwardsGoalRowItem(
    private val todo: List<AwardItem>,
    private val onOpen: (AwardItem) -> Unit,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        // Resolve the goal from the captured list by index.
        val item = todo[index]
        val onClick = remember(onOpen, todo, index) { { onOpen(todo[index]) } }
        GoalRow(item, onClick = onClick)
    }
}
