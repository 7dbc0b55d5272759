/*
 * Serializable paged list of RvItem entries; every field has a default, so absent keys decode to
 * empty values.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
private data class RvListResp(
    val ok: Boolean = false, val page: Int = 1, val total: Int = 0, val has_more: Int = 0,
    val items: List<RvItem> = emptyList()
)
