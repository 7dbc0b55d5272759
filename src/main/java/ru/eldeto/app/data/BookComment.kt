/*
 * Holds one book comment for kotlinx.serialization; every property has a default, so absent keys
 * decode to those defaults.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BookComment(
    val id: Int = 0,
    val user_id: Int = 0,
    val name: String = "",
    val username: String = "",
    val avatar: String = "",
    val text: String = "",
    val image: String = "",
    val likes: Int = 0,
    val dislikes: Int = 0,
    val date: String = "",
    val is_author: Int = 0,
    val can_delete: Int = 0
)
