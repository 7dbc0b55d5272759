/*
 * Serializable price-statistics response; absent fields decode as false or zero.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PriceHintResp(
    val ok: Boolean = false,
    val median: Int = 0,
    val count: Int = 0,
    val min: Int = 0,
    val max: Int = 0,
    val trend: Int = 0,
)
