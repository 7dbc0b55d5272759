/*
 * Serializable balance response carrying an ok flag, two strings, integer and decimal amounts, and
 * a list of tiers.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as false, empty strings, zeros or an empty
 * list.
 */
@Serializable
data class PayBalanceResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val main_kop: Int = 0,
    val bonus_kop: Int = 0,
    val main: Double = 0.0,
    val bonus: Double = 0.0,
    val total: Double = 0.0,
    val tiers: List<TopupTier> = emptyList(),
)
