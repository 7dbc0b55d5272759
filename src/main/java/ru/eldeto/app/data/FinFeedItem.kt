/*
 * Describes one serializable feed entry; since every property has a default, kotlinx.serialization
 * fills keys missing from the input with zero or empty values.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FinFeedItem(
    val id: Int = 0,
    val credited_kop: Int = 0,
    val balance_after_kop: Int = 0,
    val created: String = "",
    val ref_type: String = "",
    val gross: Double = 0.0,
    val book_title: String = "",
    val buyer: String = ""
)
