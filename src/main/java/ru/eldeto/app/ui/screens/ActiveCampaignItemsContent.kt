/*
 * Draws one row of the active campaign list, taking the campaign at the given index from shared
 * state.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ActiveCampaignItemsContent(
    private val onOpen: (Int) -> Unit,
    private val active: MutableState<List<Campaign>>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val campaign = active.value[index]
        // The id is read from the list when the row is clicked, not from the campaign captured
        // above.
        val onClick = { onOpen(active.value[index].id) }
        CampaignRow(campaign, onClick)
    }
}
