package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Both fields default to empty, so a card missing either key still decodes.
 */
@Serializable
data class KursLessonCard(
    val title: String = "",
    val html: String = ""
)
