/*
 * Serializable library reply holding an ok flag and a BookItem list, each defaulting when the
 * field is absent.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LibraryResp(
    val ok: Boolean = false,
    val items: List<BookItem> = emptyList()
)
