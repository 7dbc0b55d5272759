/*
 * Decoded follow reply with a success flag, follow state held as an integer, and a subscriber
 * count.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FollowResp(
    val ok: Boolean = false,
    val following: Int = 0,
    val subscribers: Int = 0
)
