/*
 * Serializable single-post response; defaults let JSON lacking ok or post still decode.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PostOneResp(
    val ok: Boolean = false,
    val post: FeedPost = FeedPost(),
)
