/*
 * Holds one chapter's index, title and HTML body, each defaulting when its key is absent.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DlChapter(
    val idx: Int = 0,
    val title: String = "",
    val content_html: String = "",
)
