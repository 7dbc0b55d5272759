/*
 * Holds one book's counts of views, purchases, donations, likes and comments, plus earned and
 * donated totals.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any absent key with zero or an empty string.
 */
@Serializable
data class PromoBookStat(
    val id: Int = 0,
    val title: String = "",
    val slug: String = "",
    val views: Int = 0,
    val purchases: Int = 0,
    val earned: Double = 0.0,
    val donations: Int = 0,
    val donated: Double = 0.0,
    val likes: Int = 0,
    val comments: Int = 0,
)
