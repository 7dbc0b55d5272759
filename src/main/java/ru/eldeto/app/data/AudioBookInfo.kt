/*
 * Holds one audiobook's catalogue fields as an immutable, serializable value.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class AudioBookInfo(
    val id: Int = 0, val title: String = "", val cover: String = "",
    val is_paid: Int = 0, val bought: Int = 0, val free_n: Int = 1,
    val price: Double = 0.0, val slug: String = ""
)
