package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Книга целиком, со всеми главами.
 */
@Serializable
data class CachedBook(
    val bookId: Int = 0,
    val slug: String = "",
    val title: String = "",
    val cover: String = "",
    val author: String = "",
    val savedAt: Long = 0L,
    val chapters: List<CachedChapter> = emptyList(),
)
