/*
 * Models one deserialized response carrying a status flag, two strings, an author, books and
 * chapters.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the input fall back to false, empty or
 * RaAuthor().
 */
@Serializable
data class RaResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val author: RaAuthor = RaAuthor(),
    val books: List<NrBook> = emptyList(),
    val chapters: List<RaChapter> = emptyList(),
)
