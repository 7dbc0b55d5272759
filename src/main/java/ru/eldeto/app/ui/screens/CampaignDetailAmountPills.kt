/*
 * Emits one pill per preset amount into the caller's FlowRow. A click calls tap() and then stores
 * the amount as a digit string, and a pill shows as selected when amount equals that string.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun FlowRowScope.CampaignDetailAmountPills(
    amount: MutableState<String>,
    tap: () -> Unit,
) {
    listOf(500, 1000, 2000, 3000, 5000).forEach { p ->
        LaChoicePill(text = "$p ₽", selected = amount.value == p.toString()) {
            tap(); amount.value = p.toString()
        }
    }
}
