package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** A user as the site shows one: author, reader, host or commenter. */
@Serializable
data class Author(
    val id: Int = 0,
    val name: String = "",
    val username: String = "",
    val avatar: String = "",
    val verified: Int = 0,
)
