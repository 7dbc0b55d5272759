/*
 * Holds one quiz question, its id and its answer options.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates absent keys.
 */
@Serializable
data class KursQuizQuestion(
    val id: Int = 0,
    val question: String = "",
    val opts: List<String> = emptyList(),
)
