/*
 * Serializable promo totals where any absent count or money amount decodes as zero.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoTotals(
    val views: Int = 0,
    val purchases: Int = 0,
    val earned: Double = 0.0,
    val donated: Double = 0.0,
)
