package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a JSON body missing any field decodes to false, zero or an empty
 * list instead of failing.
 */
@Serializable
data class RadioFeedResp(
    val ok: Boolean = false,
    val count: Int = 0,
    val cats: List<Int> = emptyList(),
    val narrowed: Boolean = false,
    val personal: Int = 0,
    val auth: Int = 0,
    val tracks: List<RadioTrack> = emptyList(),
)
