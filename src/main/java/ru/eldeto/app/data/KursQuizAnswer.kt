package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Ответ на один вопрос квиза.
 * `given` — выбранный вариант, `correct` — верный вариант (оба -1 по умолчанию).
 */
@Serializable
data class KursQuizAnswer(
    val id: Int = 0,
    val given: Int = -1,
    val correct: Int = -1,
    val ok: Boolean = false,
    val explanation: String = "",
)
