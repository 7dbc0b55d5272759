/*
 * Holds a decoded homework-status reply, where every field has a default so that missing keys
 * still decode.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * ok defaults to false and error to null when the reply leaves them out.
 */
@Serializable
data class KursHomeworkStatusResp(
    val ok: Boolean = false,
    val status: String = "",
    val score: Int = 0,
    val passed: Int = 0,
    val review: String = "",
    val tries_left: Int = 0,
    val reviewed: String = "",
    val error: ApiErr? = null
)
