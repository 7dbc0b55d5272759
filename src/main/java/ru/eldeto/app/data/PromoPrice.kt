/*
 * Serializable price option holding days, price_kop and label; each field has a default, so
 * missing keys still decode.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoPrice(
    val days: Int = 0,
    val price_kop: Int = 0,
    val label: String = ""
)
