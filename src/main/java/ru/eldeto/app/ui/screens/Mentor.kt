package ru.eldeto.app.ui.screens

/** Профиль наставника: данные для отображения и кнопки-ссылки. */
internal data class Mentor(
    val id: String, val name: String, val role: String, val tag: String,
    val photo: String,
    val about: String,
    val links: List<MentorLink>,
)
