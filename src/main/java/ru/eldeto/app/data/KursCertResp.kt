/*
 * Holds a decoded response, and every field has a default, so keys missing from the input still
 * decode.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable data class KursCertResp(
    val ok: Boolean = false, val already: Int = 0,
    val cert: KursCert? = null, val left: List<String> = emptyList(),
    val error: ApiErr? = null
)
