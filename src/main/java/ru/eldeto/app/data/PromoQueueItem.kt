/*
 * Serializable queue entry with name, a textual until and a Long until_ts, all defaulting to empty
 * or zero.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoQueueItem(
    val name: String = "",
    val until: String = "",
    val until_ts: Long = 0
)
