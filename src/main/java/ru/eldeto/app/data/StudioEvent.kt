/*
 * Holds one studio event, with its host as a nested Author, for JSON decoding.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON keys decode.
 */
@Serializable
data class StudioEvent(
    val id: Int = 0,
    val title: String = "",
    val cover: String = "",
    val status: String = "",
    val room_type: String = "",
    val starts_at: String = "",
    val starts_ts: Long = 0L,
    val duration_min: Int = 0,
    val host: Author = Author(),
    val url: String = "",
)
