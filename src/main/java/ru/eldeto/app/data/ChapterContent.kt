/*
 * Models one chapter's HTML text, metadata and optional audio link.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing fields decode to zero, empty, null or BookRef().
 */
@Serializable
data class ChapterContent(
    val id: Int = 0,
    val idx: Int = 0,
    val title: String = "",
    val char_count: Int = 0,
    val content_html: String = "",
    val audio_url: String? = null,
    val book: BookRef = BookRef(),
)
