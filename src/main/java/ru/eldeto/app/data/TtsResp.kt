/*
 * Serializable response record; every field has a default, so a payload missing any field still
 * decodes.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TtsResp(
    val ok: Boolean = false,
    val state: String = "",
    val progress: Int = 0,
    val mp3: String = "",
    val e: String = "",
    val msg: String = ""
)
