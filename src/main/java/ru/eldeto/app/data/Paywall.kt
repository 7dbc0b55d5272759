/*
 * Serializable paywall data for a book; every field has a default, so absent keys decode as zero
 * or empty.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Paywall(
    val book_id: Int = 0,
    val book_title: String = "",
    val price: Double = 0.0,
    val price_kop: Int = 0,
    val free_chapters: Int = 0,
)
