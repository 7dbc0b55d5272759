package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** A narrator's link elsewhere (key such as "vk", title, url). */
@Serializable
data class NarrLink(
    val key: String = "",
    val title: String = "",
    val url: String = "",
)
