package ru.eldeto.app.data

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────────
// FEED DTOs  (kotlinx.serialization)
// ─────────────────────────────────────────────────────────────────────────────
@Serializable data class FeedPost(
    val id: Int = 0, val user_id: Int = 0,
    val name: String = "", val username: String = "", val avatar: String = "",
    val text: String = "", val image: String = "", val youtube: String = "",
    val time: Long = 0, val likes: Int = 0, val comments: Int = 0,
    val url: String = "", val liked: Int = 0, val is_mine: Int = 0, val mutual: Int = 0
)
