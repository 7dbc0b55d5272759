/*
 * Describes one ticket as a serializable value; every field has a default, so decoding tolerates
 * absent keys.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys as written, so snake_case names like status_text expect
 * matching keys.
 */
@Serializable
data class TicketItem(
    val id: Int = 0,
    val kind: String = "support",
    val title: String = "",
    val reason: String = "",
    val status: String = "open",
    val status_text: String = "",
    val rating: Int = 0,
    val unread: Int = 0,
    val last_text: String = "",
    val created: Int = 0,
    val updated: Int = 0,
    val created_text: String = "",
    val updated_text: String = "",
)
