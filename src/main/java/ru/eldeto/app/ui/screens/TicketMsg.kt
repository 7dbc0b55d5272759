/*
 * Holds one ticket message for kotlinx.serialization; every field has a default, so absent keys
 * still decode.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Missing numbers decode as zero and missing strings as empty.
 */
@Serializable
data class TicketMsg(
    val id: Int = 0,
    val is_admin: Int = 0,
    val mine: Int = 0,
    val author: String = "",
    val text: String = "",
    val image: String = "",
    val image_w: Int = 0,
    val image_h: Int = 0,
    val created: Int = 0,
    val time_text: String = "",
)
