/*
 * Decodable course-list response carrying a success flag, courses, total count and optional error.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults fill in any key missing from the decoded payload.
 */
@Serializable
data class KursListResp(
    val ok: Boolean = false,
    val courses: List<KursCard> = emptyList(),
    val total: Int = 0,
    val error: ApiErr? = null,
)
