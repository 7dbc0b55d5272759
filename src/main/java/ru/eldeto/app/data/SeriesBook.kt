/*
 * Serializable book entry of a series; each field falls back to its default when the key is
 * absent.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SeriesBook(
    val id: Int = 0,
    val title: String = "",
    val slug: String = "",
    val cover: String = "",
    val price: Double = 0.0,
    val rating: Double = 0.0,
    val vol: Int = 0
)
