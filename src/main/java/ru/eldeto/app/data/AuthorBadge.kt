/*
 * Serializable badge record whose four text fields are all optional, each decoding to an empty
 * string when absent.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthorBadge(
    val type: String = "",
    val label: String = "",
    val color: String = "",
    val emoji: String = "",
)
