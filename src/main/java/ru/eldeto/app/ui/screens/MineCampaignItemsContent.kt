/*
 * Draws one row of the mine campaign list, taking the campaign at the given index from shared
 * state.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MineCampaignItemsContent(
    private val onOpen: (Int) -> Unit,
    private val mine: MutableState<List<Campaign>>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val campaign = mine.value[index]
        // This local shadows the onOpen field, but inside its own initializer the name still means
        // the field, and the id is read at click time.
        val onOpen = { onOpen(mine.value[index].id) }
        CampaignRow(campaign, onOpen)
    }
}
