/*
 * Holds a serialized reply: success flag, message text and optional RegError.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class PwResetResp(
    val ok: Boolean = false,
    val msg: String = "",
    val error: RegError? = null
)
