/*
 * Serializable bookmark holding a book id, position index, titles and timestamp.
 */
package ru.eldeto.app.core

import kotlinx.serialization.Serializable

@Serializable data class Bookmark(
    val bookId: Int, val idx: Int, val bookTitle: String,
    val chTitle: String = "", val ts: Long = 0
)
