/*
 * Serializable tag-list response whose fields fall back to false, zero or an empty list when their
 * keys are absent.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class TagsResp(
    val ok: Boolean = false,
    val total: Int = 0,
    val items: List<TagItem> = emptyList(),
)
