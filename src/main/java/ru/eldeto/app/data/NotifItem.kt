package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** One notification; time is a Unix time in seconds, seen is 1 once read, url is the page it leads to. */
@Serializable
data class NotifItem(
    val text: String = "",
    val avatar: String = "",
    val seen: Int = 0,
    val time: Long = 0,
    val url: String = "",
)
