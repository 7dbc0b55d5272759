/*
 * Holds a post's like flag and like count; absent JSON keys take defaults.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PostLikeResp(
    val ok: Boolean = false,
    val liked: Int = 0,   // 1 если лайк
    val likes: Int = 0
)
