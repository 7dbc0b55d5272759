package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Прогресс по курсу: сколько всего, сколько пройдено и процент.
 */
@Serializable
data class KursProgress(
    val total: Int = 0,   // всего
    val done: Int = 0,    // пройдено
    val pct: Int = 0,     // процент прогресса
)
