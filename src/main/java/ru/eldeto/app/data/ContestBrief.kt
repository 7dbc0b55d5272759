/*
 * Contest summary for serialization; absent keys fall back to these defaults.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Snake_case property names double as the serialized keys.
 */
@Serializable
data class ContestBrief(
    val id: Int = 0, val title: String = "", val prize: String = "", val genre: String = "",
    val deadline: String = "", val deadline_ts: Long = 0L, val status: String = "", val entries_count: Int = 0
)
