/*
 * Holds a full poem record decoded with kotlinx.serialization; every property has a default, so
 * fields missing from the input take that default instead of failing.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys as written, since none is renamed.
 */
@Serializable
data class PoemFull(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val cover: String = "",
    val cover_thumb: String = "",
    val author: Author = Author(),
    val poet: String = "",
    val year: String = "",
    val note: String = "",
    val genre: String = "",
    val created: String = "",
    val has_audio: Int = 0,
    val audio_url: String = "",
    val price: Double = 0.0,
    val is_free: Int = 0,
    val views: Int = 0,
    val likes: Int = 0,
    val comments: Int = 0,
    val liked: Int = 0,
    val locked: Int = 0,
    val strophes: List<List<String>> = emptyList(),
    val text_html: String = "",
    val html: String = "",
    val chapter_idx: Int = 1,
    val url: String = "",
    val cert: Int = 0,
    val ai_check: Int = 0,
) {
    /**
     * Prefers text_html and falls back to html when text_html is empty or only whitespace, so " "
     * yields html.
     */
    fun bodyHtml(): String = text_html.ifBlank { html }
}
