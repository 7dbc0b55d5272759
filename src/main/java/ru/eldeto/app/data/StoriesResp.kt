/*
 * Holds decoded stories; an absent ok or stories field becomes false or an empty list.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StoriesResp(
    val ok: Boolean = false,
    val stories: List<StoryItem> = emptyList()
)
