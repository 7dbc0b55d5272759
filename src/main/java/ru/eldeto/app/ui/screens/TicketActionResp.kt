/*
 * Serializable result of a ticket action, where absent keys fall back to false, zero, empty
 * strings or a null message.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class TicketActionResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val ticket_id: Int = 0,
    val status: String = "",
    val status_text: String = "",
    val message: TicketMsg? = null,
)
