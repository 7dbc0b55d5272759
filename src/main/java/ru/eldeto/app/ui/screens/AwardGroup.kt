/*
 * Serializable award group with its items and got/total counts; defaults make every field optional
 * when decoding.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class AwardGroup(
    val name: String = "",
    val got: Int = 0,
    val total: Int = 0,
    val items: List<AwardItem> = emptyList(),
)
