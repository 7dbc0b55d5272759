package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** Расписание и следующая отправка. */
@Serializable
data class KursPlan(
    val active: Int = 0,
    val day1: Int = 0,
    val day2: Int = 0,
    val hour: Int = 0,
    val minute: Int = 0,
    val text: String = "",
    val next_at: String = "",
    val next_text: String = "",
    val missed: Int = 0,
)
