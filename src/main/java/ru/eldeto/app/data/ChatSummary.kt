package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** Чат в списке */
@Serializable
data class ChatSummary(
    val user: Author = Author(),
    val last_text: String = "",
    val last_time: Long = 0,
    val from_me: Int = 0,
    val unread: Int = 0,
)
