/*
 * Decodes a top-authors response; defaults let absent fields deserialize as false, empty or zero.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable internal data class TopAuthorsResp(
    val ok: Boolean = false,
    val period: String = "",
    val periods: List<TopPeriod> = emptyList(),
    val count: Int = 0,
    val items: List<TopAuthorItem> = emptyList(),
    val site_url: String = ""
)
