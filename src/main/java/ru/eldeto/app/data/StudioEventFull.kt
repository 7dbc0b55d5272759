package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Полное событие студии вместе с хостом и участниками.
 */
@Serializable
data class StudioEventFull(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    val cover: String = "",
    val status: String = "",
    val stream_type: String = "",
    val scheduled_at: String = "",
    val starts_ts: Long = 0,
    val duration_min: Int = 0,
    val host: Author = Author(),
    val participants_count: Int = 0,
    val viewers: Int = 0,
    val donations_kop: Int = 0,
    val participants: List<StudioParticipant> = emptyList(),
    val can_start: Int = 0,
    val url: String = "",
    val book_id: Int = 0,
)
