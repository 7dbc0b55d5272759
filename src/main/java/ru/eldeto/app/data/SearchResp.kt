/*
 * Holds a decoded book search response; fields absent from the input default to false, empty text
 * or an empty list.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResp(
    val ok: Boolean = false,
    val q: String = "",
    val books: List<BookItem> = emptyList()
)
