/*
 * Serializable response whose defaults let any missing key decode to false, zero, empty or null.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FavAuthorsResp(
    val ok: Boolean = false,
    val total: Int = 0,
    val authors: List<FavAuthorItem> = emptyList(),
    val error: ApiErr? = null,
)
