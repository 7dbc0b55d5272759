/*
 * Describes one promo placement as a kotlinx.serialization data class; every property has a
 * default, so keys absent from the input decode to zero or an empty string.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys exactly as written, because none is renamed.
 */
@Serializable
data class PromoPlacement(
    val id: Int = 0,
    val text: String = "",
    val genre: String = "",
    val photo: String = "",
    val days: Int = 0,
    val price_kop: Int = 0,
    val status: String = "",
    val created: String = "",
    val starts: String = "",
    val expires: String = "",
    val expires_ts: Long = 0,
    val cooldown_until: String = "",
    val cooldown_ts: Long = 0,
    val views: Int = 0,
    val clicks: Int = 0,
    val reject_reason: String = "",
)
