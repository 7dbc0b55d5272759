/*
 * Holds the full set of fields for one book as a single kotlinx-serializable value, with nested
 * objects and the genre list defaulting to empty instances.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BookFull(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val cover: String = "",
    val author: Author = Author(),
    val price: Double = 0.0,
    val price_kop: Int = 0,
    val is_free: Int = 0,
    val free_chapters: Int = 0,
    val rating: Double = 0.0,
    val votes_up: Int = 0,
    val views: Int = 0,
    val completed: Int = 0,
    val exclusive: Int = 0,
    val annotation_html: String = "",
    val chapters_count: Int = 0,
    val total_chars: Int = 0,
    val old_price: Double = 0.0,
    val age_label: String = "",
    val likes: Int = 0,
    val reviews_count: Int = 0,
    val reviews_url: String = "",
    val genres: List<Genre> = emptyList(),
    val my: My = My(),
)
