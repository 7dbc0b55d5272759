/*
 * Serializable payout status record whose every field has a default.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx.serialization decode input that omits any property.
 */
@Serializable
data class PayoutStatus(
    val status:    String = "none",
    val inn:       String = "",
    val full_name: String = "",
    val confirmed: Int    = 0
)
