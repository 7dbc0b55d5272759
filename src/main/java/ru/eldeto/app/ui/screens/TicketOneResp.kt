package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a field missing from the input decodes to that value, and an
 * absent can_reply therefore allows replies.
 */
@Serializable
data class TicketOneResp(
    val ok: Boolean = false,
    val error: SupportErr? = null,
    val ticket: TicketItem? = null,
    val messages: List<TicketMsg> = emptyList(),
    // 1 — ответ на тикет разрешён
    val can_reply: Int = 1,
    val site_url: String = "",
)
