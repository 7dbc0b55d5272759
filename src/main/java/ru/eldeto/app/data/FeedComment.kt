/*
 * Serializable record of one feed comment, whose replies hold more comments of the same type,
 * forming a tree.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing field decodes to zero, empty text or no replies.
 */
@Serializable
data class FeedComment(
    val id: Int = 0,
    val user_id: Int = 0,
    val name: String = "",
    val username: String = "",
    val avatar: String = "",
    val text: String = "",
    val time: Long = 0L,
    val likes: Int = 0,
    val liked: Int = 0,
    val is_mine: Int = 0,
    val replies: List<FeedComment> = emptyList()
)
