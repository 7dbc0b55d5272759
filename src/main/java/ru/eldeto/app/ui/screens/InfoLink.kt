/*
 * Holds a link's title and URL, with an optional route defaulting to null.
 */
package ru.eldeto.app.ui.screens

internal data class InfoLink(
    val title: String,
    val url: String,
    val route: String? = null
)
