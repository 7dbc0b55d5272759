/*
 * Serializable record whose properties all default to zero or empty, so absent keys decode
 * cleanly; names such as user_id serve verbatim as keys.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WPromoItem(
    val id: Int = 0,
    val user_id: Int = 0,
    val name: String = "",
    val username: String = "",
    val genre: String = "",
    val text: String = "",
    val photo: String = ""
)
