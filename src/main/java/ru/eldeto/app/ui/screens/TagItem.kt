/*
 * Serializable tag record whose defaults let kotlinx decoding skip missing fields.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class TagItem(
    val tag: String = "",
    val books: Int = 0,
    val weight: Float = 0f
)
