/*
 * Serializable favorite-author record; every field has a default, so keys missing from the input
 * decode as zero or empty.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FavAuthorItem(
    val id: Int = 0,
    val username: String = "",
    val name: String = "",
    val avatar: String = "",
    val verified: Int = 0,
    val books: Int = 0,
    val subscribers: Int = 0,
    val added: Long = 0
)
