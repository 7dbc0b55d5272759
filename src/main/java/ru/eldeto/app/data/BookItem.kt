/*
 * Holds one book record as a serializable data class whose snake_case property names are used
 * directly as the serialized keys, with the author nested as an Author object.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any key missing from the input instead of
 * failing; is_free, completed and exclusive are Int, so they take numbers, not booleans.
 */
@Serializable
data class BookItem(
    val id:              Int     = 0,
    val slug:            String  = "",
    val title:           String  = "",
    val cover:           String  = "",
    val cover_thumb:     String  = "",
    val author:          Author  = Author(),
    val genre_id:        Int     = 0,
    val price:           Double  = 0.0,
    val price_kop:       Int     = 0,
    val is_free:         Int     = 0,
    val free_chapters:   Int     = 0,
    val rating:          Double = 0.0,
    val votes_up:        Int    = 0,
    val views:           Int    = 0,
    val completed:       Int    = 0,
    val exclusive:       Int    = 0,
    val annotation_short: String = ""
)
