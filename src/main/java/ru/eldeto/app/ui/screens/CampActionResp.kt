/*
 * Decoded reply for the campaign create and cancel calls; absent fields take their defaults.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class CampActionResp(
    val ok: Boolean = false, val id: Int = 0, val msg: String = "", val error: CampErr? = null,
)
