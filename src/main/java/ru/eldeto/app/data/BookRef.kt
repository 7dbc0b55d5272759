/*
 * Serializable book reference holding id, title and slug; any field absent from input takes its
 * default.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BookRef(
    val id: Int = 0,
    val title: String = "",
    val slug: String = ""
)
