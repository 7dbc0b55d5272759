package ru.eldeto.app.data

import kotlinx.serialization.Serializable

// ── Серверные ответы ─────────────────────────────
@Serializable
data class RandomBookResp(
    val ok: Boolean = false,
    val item: BookItem? = null,
    val e: String = "", val msg: String = ""
)
