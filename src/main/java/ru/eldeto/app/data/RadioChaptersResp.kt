/*
 * Serializable response holding a book, its chapters, a count, total duration and error text.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes.
 */
@Serializable
data class RadioChaptersResp(
    val ok: Boolean = false,
    val book: RadioBookInfo = RadioBookInfo(),
    val chapters: List<RadioChapter> = emptyList(),
    val count: Int = 0,
    val total_dur: Int = 0,
    val total_dur_txt: String = "",
    val error: String = ""
)
