/*
 * Models a reply listing BookComment items; absent keys fall back to false, empty text or no
 * items.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentsListResp(
    val ok: Boolean = false,
    val e: String = "",
    val items: List<BookComment> = emptyList()
)
