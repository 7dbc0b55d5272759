/*
 * Serializable review data; every field has a default, and user falls back to Author().
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Review(
    val id: Int = 0,
    val rating: Int = 0,
    val text: String = "",
    val created: String = "",
    val user: Author = Author(),
)
