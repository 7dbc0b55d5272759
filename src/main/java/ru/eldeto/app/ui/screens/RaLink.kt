/*
 * Serializable record of a key, title and url; defaults let decoding skip any field.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable data class RaLink(
    val key: String = "",
    val title: String = "",
    val url: String = "",
)
