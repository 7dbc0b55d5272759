package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Запись новостей
 */
@Serializable
data class NewsItem(
    val title: String = "",   // Заголовок новости
    val body:  String = "",   // Текст новости
    val image: String = "",   // Изображение новости
)
