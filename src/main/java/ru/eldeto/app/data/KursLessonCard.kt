package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a card missing any key still decodes; a card without a type is
 * plain HTML ("text"). type is one of text, list (items), terms (terms), example, note.
 */
@Serializable
data class KursLessonCard(
    val title: String = "",
    val html: String = "",
    val type: String = "text",
    val items: List<String> = emptyList(),
    val terms: List<KursLessonTerm> = emptyList(),
)
