package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Absent keys decode as empty strings.
 */
@Serializable
data class NrLink(
    val key: String = "",
    val title: String = "",
    val url: String = "",
)
