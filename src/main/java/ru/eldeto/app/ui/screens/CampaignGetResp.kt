/*
 * Serializable reply whose absent fields decode as ok false, with null campaign and error.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class CampaignGetResp(val ok: Boolean = false, val campaign: Campaign? = null, val error: CampErr? = null)
