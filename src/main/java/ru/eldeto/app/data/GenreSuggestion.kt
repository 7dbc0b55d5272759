/*
 * Serializable genre entry; every field takes zero or empty when absent from input.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GenreSuggestion(
    val id: Int = 0,
    val name: String = "",
    val score: Int = 0
)
