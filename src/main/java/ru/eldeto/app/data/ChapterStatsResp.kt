/*
 * Chapter statistics reply; any key absent from the input decodes to its default: false, empty
 * text, an empty list or zero.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable data class ChapterStatsResp(
    val ok: Boolean = false,
    val e: String = "",
    val chapters: List<ChapterStat> = emptyList(),
    val core: Int = 0,
    val total_done: Int = 0,
)
