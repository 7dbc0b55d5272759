/*
 * Lays out all earned awards as AwardTile entries in one lazy list item, using a FlowRow that
 * wraps tiles onto new rows spaced 10 dp apart.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class AwardsTilesItem(
    private val earned: List<AwardItem>,
    private val onOpen: (AwardItem) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // remember is called once per tile, keyed on onOpen and that item, so each tile keeps
            // its click lambda while its position and item stay the same.
            earned.forEach { item ->
                val onClick = remember(onOpen, item) { { onOpen(item) } }
                AwardTile(item, onClick = onClick)
            }
        }
    }
}
