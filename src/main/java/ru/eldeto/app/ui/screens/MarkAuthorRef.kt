/*
 * Holds an author's name, username, link and avatar, each empty when absent.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class MarkAuthorRef(
    val name: String = "", val username: String = "",
    val url: String = "", val avatar: String = "",
)
