/*
 * Holds one person's profile as a serializable value; every property has a default, so decoding
 * accepts input that omits any key.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * With no SerialName annotations, serialized keys match the property names exactly, including the
 * snake_case ones.
 */
@Serializable
data class PersonItem(
    val id: Int = 0,
    val username: String = "",
    val name: String = "",
    val avatar: String = "",
    val verified: Int = 0,
    val online: Int = 0,
    val seen: String = "",
    val role: String = "reader",
    val books_count: Int = 0,
    val rating: Double = 0.0,
    val city: String = "",
    val is_following: Int = 0
)
