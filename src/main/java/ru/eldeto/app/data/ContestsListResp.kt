/*
 * Serializable reply with active and past ContestBrief lists, each empty when absent from the
 * input.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContestsListResp(
    val ok: Boolean = false,
    val active: List<ContestBrief> = emptyList(),
    val past: List<ContestBrief> = emptyList()
)
