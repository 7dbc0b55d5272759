/*
 * Describes one serializable entry with counters, text and a nested user and book.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves any of these
 * fields out.
 */
@Serializable
internal data class RvItem(
    val id: Int = 0, val rating: Int = 0, val excerpt: String = "",
    val text_len: Int = 0, val date_text: String = "",
    val has_image: Int = 0, val pro: Int = 0, val likes: Int = 0,
    val comments: Int = 0,
    val user: RvUser = RvUser(),
    val book: RvBook = RvBook()
)
