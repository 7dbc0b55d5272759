/*
 * Serializable chapter record with a title and integer counts; any missing field decodes to zero
 * or empty.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChapterStat(
    val idx: Int = 0,
    val title: String = "",
    val readers: Int = 0,
    val done: Int = 0,
    val retention: Int = 0,
)
