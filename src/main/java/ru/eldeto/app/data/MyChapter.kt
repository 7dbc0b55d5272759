/*
 * Holds one chapter record as a serializable data class.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when input omits a field.
 */
@Serializable
data class MyChapter(
    val id: Int = 0,
    val idx: Int = 0,
    val title: String = "",
    val status: Int = 0,
    val publish_at: String = "",
    val publish_ts: Long = 0,
    val char_count: Int = 0
)
