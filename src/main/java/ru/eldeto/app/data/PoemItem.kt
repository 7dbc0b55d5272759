/*
 * Describes one poem record for kotlinx.serialization; flags like has_audio and is_free stay Int.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so missing keys decode to it instead of failing; property names
 * serve directly as the serialized keys.
 */
@Serializable
data class PoemItem(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val cover_thumb: String = "",
    val author: Author = Author(),
    val genre_id: Int = 0,
    val lines: List<String> = emptyList(),
    val poet: String = "",
    val has_audio: Int = 0,
    val price: Double = 0.0,
    val price_kop: Int = 0,
    val is_free: Int = 0,
    val rating: Double = 0.0,
    val votes_up: Int = 0,
    val views: Int = 0,
    val comments: Int = 0,
)
