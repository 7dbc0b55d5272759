/*
 * Holds one decoded page of the social feed; any absent field falls back to false, an empty list
 * or zero.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SocialFeedResp(
    val ok: Boolean = false,
    val posts: List<FeedPost> = emptyList(),
    val next_before: Int = 0
)
