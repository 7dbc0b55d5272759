/*
 * Serializable record whose properties all have defaults, so decoding accepts input that lacks any
 * key.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VoiceResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val id: Int = 0,
    val url: String = "",
    val secs: Int = 0
)
