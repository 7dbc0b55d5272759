/*
 * Serializable record pairing string ym with integer kop; absent keys decode as empty or zero.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MonthIncome(
    val ym: String = "",
    val kop: Int = 0
)
