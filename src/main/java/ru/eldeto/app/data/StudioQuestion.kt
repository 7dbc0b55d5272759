/*
 * Serializable question record; each field, user included, falls back to its default when missing.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StudioQuestion(
    val id: Int = 0,
    val text: String = "",
    val created_ts: Long = 0,
    val donate_kop: Int = 0,
    val user: Author = Author(),
)
