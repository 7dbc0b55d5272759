/*
 * Holds one book's summary decoded by kotlinx.serialization; every field has a default, so absent
 * keys decode as zero or empty.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class NrBook(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val cover: String = "",
    val audio_chapters: Int = 0,
    val seconds: Int = 0,
    val plays: Int = 0,
    val author: String = "",
    val author_username: String = "",
)
