/*
 * Serializable response model carrying a success flag and two integers.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any key is absent.
 */
@Serializable
data class FeedCommentAddResp(
    val ok: Boolean = false,
    val id: Int = 0,
    val comments: Int = 0,
)
