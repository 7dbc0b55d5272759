/*
 * Holds a decoded lesson response: the lesson, its course, quiz questions with score, tries and
 * pass mark, homework, and any error.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing any key still decodes; quiz_pass falls back to
 * 60.
 */
@Serializable
data class KursLessonResp(
    val ok: Boolean = false,
    val lesson: KursLessonFull? = null,
    val course: KursLessonCourse = KursLessonCourse(),
    val quiz: List<KursQuizQuestion> = emptyList(),
    val quiz_score: Int = 0,
    val quiz_tries: Int = 0,
    val quiz_pass: Int = 60,
    val hw: KursHomework? = null,
    val error: ApiErr? = null,
)
