/*
 * Holds a decoded finance state response: balances, counts, percentages, payout status, monthly
 * and per-format income lists, withdrawals, a feed, and offer and subscription fields.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills any key missing from the input with
 * it. For example, commission_pct becomes 15 and the lists become empty.
 */
@Serializable
data class FinanceStateResp(
    val ok: Boolean = false,
    val available_kop: Int = 0,
    val bonus_kop: Int = 0,
    val earned_kop: Int = 0,
    val sold_count: Int = 0,
    val withdraw_pending_kop: Int = 0,
    val withdraw_done_kop: Int = 0,
    val commission_pct: Int = 15,
    val exclusive_discount_pct: Int = 3,
    val min_withdraw_kop: Int = 200000,
    val payout: PayoutStatus? = null,
    val by_month: List<MonthIncome> = emptyList(),
    val by_format: List<FormatIncome> = emptyList(),
    val withdrawals: List<Withdrawal> = emptyList(),
    val feed: List<FinFeedItem> = emptyList(),
    val offer_url: String = "",
    val sub_enabled: Int = 0,
    val sub_price: Int = 0,
    val sub_url: String = "",
)
