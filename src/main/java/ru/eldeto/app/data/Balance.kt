/*
 * Serializable balance holding main and bonus Int amounts, both zero by default, with currency
 * defaulting to RUB.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Balance(
    val main_kop: Int = 0,
    val bonus_kop: Int = 0,
    val currency: String = "RUB"
)
