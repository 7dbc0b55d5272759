/*
 * Wraps a response that carries an ok flag and an optional full event.
 */
package ru.eldeto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as ok false and a null event.
 */
@Serializable
data class StudioEventResp(
    @SerialName("ok") val ok: Boolean = false,
    @SerialName("event") val event: StudioEventFull? = null,
)
