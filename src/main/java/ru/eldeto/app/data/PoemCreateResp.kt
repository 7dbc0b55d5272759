/*
 * Serializable reply record; kotlinx defaults let absent keys decode as false, zero, empty or
 * null.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PoemCreateResp(
    val ok: Boolean = false,
    val id: Int = 0,
    val slug: String = "",
    val msg: String = "",
    val url: String = "",
    val error: ApiErr? = null
)
