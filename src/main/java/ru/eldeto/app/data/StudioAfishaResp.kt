package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** The studio programme: coming and running events. */
@Serializable
data class StudioAfishaResp(
    val ok: Boolean = false,
    val events: List<StudioEvent> = emptyList(),
)
