/*
 * Declares a kotlinx-serializable record of text and numeric fields, all defaulting to empty
 * strings or zero.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Since every property has a default, decoding accepts input with missing keys, and the snake_case
 * property names are the serialized key names.
 */
@Serializable
data class ImportPreview(
    val source: String = "",
    val source_url: String = "",
    val title: String = "",
    val author: String = "",
    val annotation: String = "",
    val cover_url: String = "",
    val genre_id: Int = 0,
    val genre_name: String = "",
    val chapters: Int = 0,
    val volume_text: String = "",
    val chapters_note: String = "",
)
