/*
 * Describes a pledge result decoded by kotlinx.serialization.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any of these keys still decodes.
 */
@Serializable
data class PledgeResp(
    val ok: Boolean = false,
    val pledged_kop: Long = 0,
    val backers: Int = 0,
    val my_pledge_kop: Long = 0,
    val msg: String = "",
    val error: CampErr? = null,
)
