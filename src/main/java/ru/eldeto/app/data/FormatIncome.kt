package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** Доход по одному формату публикации. */
@Serializable
data class FormatIncome(
    val key: String = "",    // ключ формата
    val label: String = "",  // название формата для показа
    val color: String = "",  // цвет формата
    val kop: Int = 0,        // выручка формата, копейки
)
