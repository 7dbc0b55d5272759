/*
 * Serializable response carrying genre suggestions; any absent field decodes as false, an empty
 * string or an empty list.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GenreSuggestResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val suggestions: List<GenreSuggestion> = emptyList()
)
