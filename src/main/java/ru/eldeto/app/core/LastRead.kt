/*
 * Serializable last-read position. Chapter title, cover and timestamp default to empty or zero.
 */
package ru.eldeto.app.core

import kotlinx.serialization.Serializable

@Serializable data class LastRead(
    val bookId: Int, val idx: Int, val bookTitle: String,
    val chTitle: String = "", val cover: String = "", val ts: Long = 0
)
