package ru.eldeto.app.data

import kotlinx.serialization.Serializable

// ─── promo ────────────────────────────────────────────────────────────────────

@Serializable
data class PromoHistoryItem(
    val id: Int = 0,
    val text: String = "",
    val days: Int = 0,
    val price_kop: Int = 0,
    val status: String = "",
    val created: String = "",
    val expires: String = "",
    val views: Int = 0,
    val clicks: Int = 0,
)
