/*
 * Holds one set of answers as four integer counts and four string lists, serializable with
 * kotlinx.serialization.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input without a given key yields zero or an empty list.
 */
@Serializable
data class AnketaAnswers(
    val books: Int = 0,
    val stories: Int = 0,
    val years: Int = 0,
    val age: Int = 0,
    val hard: List<String> = emptyList(),
    val block: List<String> = emptyList(),
    val fuel: List<String> = emptyList(),
    val want: List<String> = emptyList(),
)
