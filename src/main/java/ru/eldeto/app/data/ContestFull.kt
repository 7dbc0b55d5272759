/*
 * Holds one contest's text fields, deadline and status values, plus its entries and book
 * references, for kotlinx.serialization.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Since every property has a default, missing keys decode to zero, empty strings or empty lists
 * instead of failing.
 */
@Serializable
data class ContestFull(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    val rules: String = "",
    val prize: String = "",
    val genre: String = "",
    val deadline: String = "",
    val deadline_ts: Long = 0,
    val status: String = "",
    val active: Int = 0,
    val entries: List<ContestEntry> = emptyList(),
    val my_books: List<ContestBookRef> = emptyList()
)
