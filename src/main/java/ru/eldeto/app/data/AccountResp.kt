/*
 * Account response model that kotlinx.serialization decodes.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Each default fills in a field the input omits, so decoding still succeeds.
 */
@Serializable
data class AccountResp(
    val ok: Boolean = false,
    val main_kop: Int = 0,
    val bonus_kop: Int = 0,
    val ledger: List<LedgerItem> = emptyList(),
    val is_author: Int = 0,
)
