/*
 * Serializable reply carrying a comment list; absent fields default to false and an empty list.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentsResp(
    val ok: Boolean = false,
    val comments: List<FeedComment> = emptyList()
)
