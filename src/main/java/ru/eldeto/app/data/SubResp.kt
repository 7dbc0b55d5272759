/*
 * Holds a decoded reply; missing fields default to false, 0 or an empty message.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SubResp(val ok: Boolean = false, val mine: Int = 0, val msg: String = "")
