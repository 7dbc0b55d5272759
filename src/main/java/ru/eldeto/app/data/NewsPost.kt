/*
 * Serializable news item whose every property has a default, so JSON missing any key still
 * decodes.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NewsPost(
    val id: Int = 0,
    val title: String = "",
    val text: String = "",
    val nums: List<String> = emptyList(),
    val image: String = "",
    val image_w: Int = 0,
    val image_h: Int = 0,
    val url: String = "",
    val cta: String = ""
)
