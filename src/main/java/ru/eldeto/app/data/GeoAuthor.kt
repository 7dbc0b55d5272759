/*
 * Serializable author record with profile, city and book count; any field missing from input
 * decodes to its zero or empty default.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GeoAuthor(
    val id: Int = 0,
    val username: String = "",
    val name: String = "",
    val avatar: String = "",
    val city: String = "",
    val books: Int = 0,
    val cover: String = "",
    val verified: Int = 0,
    val online: Int = 0,
    val seen: String = ""
)
