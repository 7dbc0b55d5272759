/*
 * Serializable response with an ok flag, author info and books, each defaulted when a key is
 * absent.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthorResp(
    val ok: Boolean = false,
    val author: AuthorInfo = AuthorInfo(),
    val books: List<BookItem> = emptyList()
)
