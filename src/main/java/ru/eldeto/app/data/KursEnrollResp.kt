/*
 * Decoded reply data: a success flag, integer counters and an optional ApiErr.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults: false, zero or null.
 */
@Serializable
data class KursEnrollResp(
    val ok: Boolean = false,
    val enrolled: Int = 0,
    val paid: Int = 0,
    val already: Int = 0,
    val progress: Int = 0,
    val anketa_need: Int = 0,
    val error: ApiErr? = null
)
