/*
 * Holds one chapter's fields for kotlinx serialization; every field has a default, so decoding
 * tolerates absent keys.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class RaChapter(val id: Int = 0, val book_id: Int = 0, val book_title: String = "", val book_slug: String = "", val title: String = "", val order: Int = 0, val dur: Int = 0, val plays: Int = 0, val audio_url: String = "")
