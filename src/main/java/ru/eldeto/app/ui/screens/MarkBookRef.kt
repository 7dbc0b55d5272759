/*
 * Holds a book's title, slug and cover as one serializable value.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Empty defaults let decoding succeed when any field is missing.
 */
@Serializable
internal data class MarkBookRef(
    val title: String = "",
    val slug: String = "",
    val cover: String = "",
)
