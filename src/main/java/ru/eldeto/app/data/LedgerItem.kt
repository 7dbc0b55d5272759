/*
 * Serializable ledger entry whose fields all default, so missing keys still decode, with account
 * falling back to main.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LedgerItem(
    val direction: String = "",
    val amount_kop: Int = 0,
    val kind: String = "",
    val note: String = "",
    val created: String = "",
    val account: String = "main",
    val balance_after_kop: Int = 0,
    val title: String = "",
)
