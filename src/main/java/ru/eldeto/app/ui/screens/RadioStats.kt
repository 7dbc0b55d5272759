/*
 * Serializable stats record where every field has a default, so absent keys decode as false, zero
 * or a default-built RadioStatsToday.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class RadioStats(
    val ok: Boolean = false,
    val chapters: Int = 0,
    val books: Int = 0,
    val hours: Int = 0,
    val queue: Int = 0,
    val today: RadioStatsToday = RadioStatsToday(),
)
