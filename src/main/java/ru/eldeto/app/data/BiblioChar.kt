package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** Персонаж автора. */
@Serializable
data class BiblioChar(
    val id: Int = 0,
    val name: String = "",
    val role: String = "",
    val role_label: String = "",
    val role_color: String = "#8a8f98",
    val photo: String = "",
    val personality: String = "",
    val summary: String = "",
    val biography: String = "",
    val appearance: String = "",
    val goals: String = "",
    val first_chapter: Int = 0,
    val appears_chapters: List<Int> = emptyList(),
    val show_to_readers: Int = 1,
    val sort: Int = 0
)
