/*
 * Serializable reply holding an optional ContestFull; any missing field falls back to its default.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContestGetResp(
    val ok: Boolean = false,
    val e: String = "",
    val contest: ContestFull? = null
)
