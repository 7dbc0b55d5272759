/*
 * Decodes a book's chapter list, free-chapter count and access flag; defaults let responses with
 * missing keys still decode.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChaptersResp(
    val ok: Boolean = false,
    val book_id: Int = 0,
    val free_chapters: Int = 0,
    val has_access: Int = 0,
    val chapters: List<ChapterRow> = emptyList(),
)
