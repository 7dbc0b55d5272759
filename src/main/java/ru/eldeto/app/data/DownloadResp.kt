/*
 * Decoded download reply holding title, access flag, chapter total and chapter list; keys missing
 * from the JSON fall back to the defaults.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DownloadResp(
    val ok: Boolean = false,
    val title: String = "",
    val has_access: Int = 0,
    val total_chapters: Int = 0,
    val chapters: List<DlChapter> = emptyList()
)
