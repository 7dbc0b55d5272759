/*
 * Holds one lesson row as a kotlinx.serialization value; every property has a default, so a
 * decoded payload may omit any key.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Flag-like fields such as has_audio and done are Int, so they are read as numbers rather than
 * booleans.
 */
@Serializable
data class KursLessonRow(
    val id: Int = 0, val num: Int = 0, val title: String = "",
    val minutes: Int = 0, val duration: String = "", val image: String = "",
    val has_audio: Int = 0, val has_quiz: Int = 0, val has_hw: Int = 0,
    val free_preview: Int = 0,
    val state: String = "", val done: Int = 0, val open: Int = 0,
    val quiz_score: Int = 0, val hw_status: String = "", val hw_passed: Int = 0
)
