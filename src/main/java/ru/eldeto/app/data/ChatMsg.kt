/*
 * Serializable chat message whose fields all have defaults, so decoding accepts absent keys.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMsg(
    val id: Int = 0,
    val from_me: Int = 0,
    val text: String = "",
    val media: String = "",
    val time: Long = 0,
    val seen: Int = 0,
)
