package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** «Достижение» автора. */
@Serializable
data class AuthorAward(
    val code: String = "",
    val name: String = "",
    val about: String = "",
    val at: Long = 0L,
)
