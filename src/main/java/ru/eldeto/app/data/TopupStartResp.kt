package ru.eldeto.app.data

import kotlinx.serialization.Serializable

// === Top-up payment flow =========================================================

@Serializable
data class TopupStartResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val topup_id: Int = 0,
    val amount: Int = 0,
    val url: String = "",
    val test: Int = 0,
)
