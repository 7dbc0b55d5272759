package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** Один вариант ответа в анкете. */
@Serializable
data class AnketaOption(
    val key: String = "",
    val label: String = "",
    val checked: Int = 0
)
