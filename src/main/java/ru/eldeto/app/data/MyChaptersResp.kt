/*
 * Serializable response with an ok flag and MyChapter items, defaulting to false and an empty list
 * when absent.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyChaptersResp(
    val ok: Boolean = false,
    val items: List<MyChapter> = emptyList()
)
