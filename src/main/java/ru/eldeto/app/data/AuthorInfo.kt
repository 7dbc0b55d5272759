package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** The author page: who the author is and whether the signed-in user follows them. */
@Serializable
data class AuthorInfo(
    val id: Int = 0,
    val name: String = "",
    val username: String = "",
    val avatar: String = "",
    val about: String = "",
    val verified: Int = 0,
    val following: Int = 0,
    val subscribers: Int = 0,
    val url: String = "",
)
