/*
 * Serializable response record for a promo action.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults make each key optional on decode: absent ones become false, empty or zero.
 */
@Serializable
data class PromoActionResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val id: Int = 0,
    val status: String = "",
    val moderation: Int = 0,
    val code: String = "",
    val publish_url: String = "",
    val counter: String = "",
    val refunded: Int = 0,
)
