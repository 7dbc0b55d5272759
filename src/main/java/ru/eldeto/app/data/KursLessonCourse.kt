/*
 * Serializable course record whose fields default to zero or empty text when absent from the
 * input.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class KursLessonCourse(
    val id: Int = 0,
    val title: String = "",
    val cover: String = "",
    val url: String = ""
)
