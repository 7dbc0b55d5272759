package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Карта обучения — итог анкеты: уровень, сильные стороны и пробелы, цель,
 * с чего начать, что разбирать глубже и что пока пропустить.
 */
@Serializable
data class AnketaMap(
    val level: String = "",
    val strong: List<String> = emptyList(),
    val gaps: List<String> = emptyList(),
    val goal: String = "",
    val first: List<String> = emptyList(),
    val deep: List<String> = emptyList(),
    val skip: List<String> = emptyList(),
    val note: String = "",
) {
    /** Пуста ли карта: нет ни уровня, ни цели, ни сильных сторон, ни пробелов. */
    val empty get() = level.isBlank() && goal.isBlank() && strong.isEmpty() && gaps.isEmpty()
}
