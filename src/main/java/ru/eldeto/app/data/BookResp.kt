/*
 * Serializable response pairing an ok flag with an optional full book, which stays null when
 * absent.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BookResp(
    val ok: Boolean = false,
    val book: BookFull? = null
)
