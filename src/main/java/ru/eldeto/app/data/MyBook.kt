/*
 * Describes one book as an immutable serializable record whose serialized keys are the property
 * names as written, snake_case included.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with missing keys and fills them with
 * zero or empty values.
 */
@Serializable
data class MyBook(
    val id: Int = 0,
    val title: String = "",
    val slug: String = "",
    val cover: String = "",
    val cover_thumb: String = "",
    val status: Int = 0,
    val price: Double = 0.0,
    val free_chapters: Int = 0,
    val completed: Int = 0,
    val views: Int = 0,
    val char_count: Int = 0,
    val chapters: Int = 0,
    val chapters_pub: Int = 0,
    val chapters_sched: Int = 0,
    val updated: String = "",
    val buys: Int = 0,
    val earned: Double = 0.0
)
