/*
 * Holds a decoded reviews response; fields absent from the input default to false, zero or an
 * empty list.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviewsResp(
    val ok: Boolean = false,
    val total: Int = 0,
    val reviews: List<Review> = emptyList()
)
