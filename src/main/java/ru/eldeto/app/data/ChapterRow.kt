/*
 * Describes one chapter list row decoded from JSON, with its flags kept as integers.
 */
package ru.eldeto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a row with missing keys decodes with zeros and an empty title.
 */
@Serializable
data class ChapterRow(
    val idx: Int = 0,
    val id: Int = 0,
    val title: String = "",
    val char_count: Int = 0,
    @SerialName("is_free") val is_free: Int = 0,
    val locked: Int = 0,
    @SerialName("has_audio") val has_audio: Int = 0
)
