/*
 * Serializable play acknowledgement carrying ids and play counts; every field has a default, so
 * absent keys decode as false or zero.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class RadioPlayAck(
    val ok: Boolean = false,
    val chapter_id: Int = 0,
    val book_id: Int = 0,
    val chapter_plays: Int = 0,
    val book_plays: Int = 0,
    val counted: Int = 0,
)
