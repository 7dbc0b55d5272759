package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** Числовое поле анкеты. */
@Serializable
data class AnketaNumber(
    val key: String = "",
    val label: String = "",
    val hint: String = "",
    val min: Int = 0,
    val max: Int = 0,
    val value: Int = 0
)
