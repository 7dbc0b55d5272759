/*
 * Holds one scene record; every property has a default, so decoding accepts input with missing
 * keys.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Serialized keys match these snake_case property names exactly, and a scene built without
 * arguments has status draft.
 */
@Serializable
data class BiblioScene(
    val id: Int = 0,
    val chapter_id: Int = 0,
    val location_id: Int = 0,
    val title: String = "",
    val summary: String = "",
    val synopsis: String = "",
    val image: String = "",
    val text_anchor: String = "",
    val status: String = "draft",
    val word_count: Int = 0,
    val show_to_readers: Int = 1,
    val sort: Int = 0
)
