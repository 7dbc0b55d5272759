package ru.eldeto.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** Ссылка-кнопка: подпись, адрес, иконка; primary выделяет основную. */
internal data class MentorLink(
    val label: String,
    val url: String,
    val icon: ImageVector,
    val primary: Boolean = false,
)
