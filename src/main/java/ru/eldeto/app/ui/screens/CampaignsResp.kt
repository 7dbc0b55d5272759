/*
 * Serializable response; missing ok, campaigns or error fields decode to defaults.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class CampaignsResp(
    val ok: Boolean = false,
    val campaigns: List<Campaign> = emptyList(),
    val error: CampErr? = null
)
