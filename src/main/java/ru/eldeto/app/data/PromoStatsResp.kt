/*
 * Serializable promo stats reply whose absent fields decode as false, an empty book list or zero
 * totals.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoStatsResp(
    val ok: Boolean = false,
    val books: List<PromoBookStat> = emptyList(),
    val total: PromoTotals = PromoTotals(),
)
