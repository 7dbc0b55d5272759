/*
 * Carries the reply to a purchase request as a kotlinx.serialization data class.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any of these keys.
 */
@Serializable
data class PurchaseResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val already: Boolean = false,
    val purchase_id: Int = 0,
    val paid: Double = 0.0,
    val balance: Double = 0.0,
    val need_kop: Int = 0,
    val price: Double = 0.0,
    val tiers: List<TopupTier> = emptyList(),
)
