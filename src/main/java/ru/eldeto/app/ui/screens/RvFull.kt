/*
 * Holds one serializable record with nested user, book and list values.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so kotlinx.serialization decodes input missing any key to zero,
 * empty text, an empty list or a no-argument instance.
 */
@Serializable internal data class RvFull(
    val id: Int = 0,
    val rating: Int = 0,
    val text: String = "",
    val date_text: String = "",
    val image: String = "",
    val image_w: Int = 0,
    val image_h: Int = 0,
    val pro: Int = 0,
    val likes: Int = 0,
    val dislikes: Int = 0,
    val comments: Int = 0,
    val user: RvUser = RvUser(),
    val book: RvBook = RvBook(),
    val others: List<RvOther> = emptyList()
)
