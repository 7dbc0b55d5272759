/*
 * Describes one story decoded from JSON by kotlinx.serialization, tying an image and caption to a
 * book and its author, along with a view count and creation and expiry values.
 */
package ru.eldeto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a JSON object missing any of these keys still decodes.
 */
@Serializable
data class StoryItem(
    @SerialName("id") val id: Int = 0,
    @SerialName("book_id") val book_id: Int = 0,
    @SerialName("book_slug") val book_slug: String = "",
    @SerialName("book_title") val book_title: String = "",
    @SerialName("image") val image: String = "",
    @SerialName("caption") val caption: String = "",
    @SerialName("views") val views: Int = 0,
    @SerialName("created_ts") val created_ts: Long = 0,
    @SerialName("expire") val expire: Long = 0,
    @SerialName("author") val author: Author = Author(),
)
