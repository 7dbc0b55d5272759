package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** The signed-in author's books (my_books), published ones and drafts. */
@Serializable
data class MyBooksResp(
    val ok: Boolean = false,
    val items: List<MyBook> = emptyList()
)
