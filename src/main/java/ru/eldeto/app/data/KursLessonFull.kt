/*
 * Carries one lesson's full content and its links to neighbouring lessons as a plain data holder
 * that kotlinx.serialization can decode.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional: a missing
 * key decodes to 0, an empty string or an empty cards list instead of failing.
 */
@Serializable
data class KursLessonFull(
    val id: Int = 0,
    val course_id: Int = 0,
    val num: Int = 0,
    val title: String = "",
    val image: String = "",
    val minutes: Int = 0,
    val duration: String = "",
    val lead: String = "",
    val cards: List<KursLessonCard> = emptyList(),
    val practice: String = "",
    val body: String = "",
    val has_hw: Int = 0,
    val hw_task: String = "",
    val has_quiz: Int = 0,
    val has_audio: Int = 0,
    val audio_url: String = "",
    val prev: Int = 0,
    val next: Int = 0,
    val done: Int = 0,
    val preview: Int = 0
)
