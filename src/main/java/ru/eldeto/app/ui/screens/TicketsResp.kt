/*
 * Models a serialized tickets reply; any field absent from the input takes its default here.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
private data class TicketsResp(
    val ok: Boolean = false,
    val error: SupportErr? = null,
    val count: Int = 0,
    val items: List<TicketItem> = emptyList(),
    val site_url: String = ""
)
