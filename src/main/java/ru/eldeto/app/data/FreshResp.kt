/*
 * Serializable response with a success flag and book items; absent fields decode as false and an
 * empty list.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FreshResp(
    val ok: Boolean = false,
    val items: List<BookItem> = emptyList()
)
