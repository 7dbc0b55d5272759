package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** A term of a lesson's "terms" card and its definition (HTML). */
@Serializable
data class KursLessonTerm(val term: String = "", val def: String = "")
