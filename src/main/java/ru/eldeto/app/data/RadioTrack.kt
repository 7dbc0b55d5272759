/*
 * Holds one radio entry, a book chapter with its book, author, narrator and audio fields, for
 * kotlinx.serialization; every property has a default, so input missing a key still decodes.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RadioTrack(
    val chapter_id: Int = 0,
    val chapter: String = "",
    val order: Int = 0,
    val chars: Int = 0,
    val dur: Int = 0,
    val kind: String = "tts",
    val book_id: Int = 0,
    val book: String = "",
    val slug: String = "",
    val cover: String = "",
    val author: String = "",
    val author_username: String = "",
    val age: Int = 0,
    val liked: Int = 0,
    val mp3: String = "",
    val playable: Int = 1,
    val narrator: String = "",
    val narrator_username: String = "",
    val narrator_url: String = "",
    val narrator_links: List<NarrLink> = emptyList(),
)
