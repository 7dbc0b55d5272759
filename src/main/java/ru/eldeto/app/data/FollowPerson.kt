package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** One person in a followers or following list; flags are 0 or 1. */
@Serializable
data class FollowPerson(
    val id: Int = 0,
    val name: String = "",
    val avatar: String = "",
    val verified: Int = 0,
    val mutual: Int = 0,
    val books: Int = 0,
    val i_follow: Int = 0,
    val following: Int = 0,
)
