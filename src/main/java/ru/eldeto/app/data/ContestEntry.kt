/*
 * Models one contest entry for kotlinx.serialization; defaults let absent keys decode as zero or
 * empty strings.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContestEntry(
    val id: Int = 0,
    val book_id: Int = 0,
    val title: String = "",
    val slug: String = "",
    val cover: String = "",
    val author_name: String = "",
    val votes: Int = 0,
    val my_vote: Int = 0,
    val is_winner: Int = 0,
)
