/*
 * Models the reply of an editor request, which kotlinx.serialization decodes.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Missing keys take these defaults, so ok stays false unless sent.
 */
@Serializable
data class EditorResp(
    val ok: Boolean = false,
    val e: String = "",
    val book_id: Int = 0,
    val chapter_id: Int = 0,
    val slug: String = "",
    val cover: String = "",
    val created: Boolean = false,
    val deleted: Boolean = false,
)
