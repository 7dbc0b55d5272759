package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply missing keys still decodes; ok stays false.
 */
@Serializable
data class KursAnketaSaveResp(
    val ok: Boolean = false,
    val saved: Int = 0,
    val map: AnketaMap? = null,
    val msg: String = "",
    /** The goal line the server puts under the answers. */
    val goal: String = "",
    /** Whether the map was also delivered to the user's Telegram. */
    val sent: Boolean = false,
    val error: ApiErr? = null
)
