/*
 * Models the reply to adding a comment. Every property has a default, so decoding still succeeds
 * when the reply omits keys.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentAddResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val id: Int = 0,
    val name: String = "",
    val avatar: String = "",
    val text: String = "",
    val image: String = "",
    val date: String = ""
)
