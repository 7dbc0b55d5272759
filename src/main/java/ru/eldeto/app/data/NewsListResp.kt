package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Ответ со списком новостей
 */
@Serializable
data class NewsListResp(
    val ok: Boolean = false,                // Признак результата операции
    val news: List<NewsPost> = emptyList(), // Список записей новостей
)
