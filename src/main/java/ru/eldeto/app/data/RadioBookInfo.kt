/*
 * Holds one book's author, narrator, cover and play-count data as a serializable value.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys and fills in zero or empty
 * strings.
 */
@Serializable
data class RadioBookInfo(
    val id: Int = 0,
    val title: String = "",
    val slug: String = "",
    val author: String = "",
    val author_url: String = "",
    val cover_url: String = "",
    val plays: Int = 0,
    val narrator: String = "",
    val narrator_username: String = "",
    val narrator_url: String = ""
)
