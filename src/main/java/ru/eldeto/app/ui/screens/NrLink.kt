package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Absent keys decode as empty strings; private, so visible only in this file.
 */
@Serializable
private data class NrLink(
    val key: String = "",
    val title: String = "",
    val url: String = "",
)
