/*
 * Describes a serializable awards response; each field has a default, so keys missing from the
 * input decode to those defaults.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class AwardsResp(
    val ok: Boolean = false,
    val error: AwardsErr? = null,
    val mine: Int = 0,
    val total: Int = 0,
    val got: Int = 0,
    val next: AwardItem? = null,
    val groups: List<AwardGroup> = emptyList(),
    val awards: List<AwardItem> = emptyList(),
    val site_url: String = ""
)
