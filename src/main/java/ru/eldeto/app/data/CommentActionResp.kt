/*
 * Serializable reply to a comment action; defaults let absent fields decode without error.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentActionResp(
    val ok: Boolean = false,
    val e: String = "",
    val likes: Int = 0,
    val dislikes: Int = 0,
)
