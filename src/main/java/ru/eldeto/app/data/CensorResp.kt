/*
 * Holds a decoded response with ok, e, topics and summary; any missing key becomes false, an empty
 * string or an empty list.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CensorResp(
    val ok: Boolean = false,
    val e: String = "",
    val topics: List<CensorTopic> = emptyList(),
    val summary: String = ""
)
