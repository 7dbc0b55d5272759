/*
 * Holds one page of catalog results, with defaults used for any field missing from the input.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CatalogResp(
    val ok: Boolean = false,
    val page: Int = 1,
    val total: Int = 0,
    val has_more: Int = 0,
    val items: List<BookItem> = emptyList()
)
