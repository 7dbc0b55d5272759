/*
 * Serializable record of one audio track along with its book's id, title, slug and cover.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from decoded input become zero or an empty string.
 */
@Serializable
data class NrTrack(
    val id: Int = 0,
    val book_id: Int = 0,
    val book_title: String = "",
    val book_slug: String = "",
    val cover: String = "",
    val title: String = "",
    val order: Int = 0,
    val dur: Int = 0,
    val plays: Int = 0,
    val audio_url: String = "",
)
