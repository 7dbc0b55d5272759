/*
 * Describes one location as a serializable record; fields absent from decoded input take their
 * defaults: 0, empty text, or 1 for show_to_readers.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BiblioLocation(
    val id: Int = 0,

    val name: String = "",

    val image: String = "",

    val descr: String = "",

    val first_chapter: Int = 0,

    val show_to_readers: Int = 1,
    val sort: Int = 0
)
