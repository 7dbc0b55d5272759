package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/** Радио · сегодня. */
@Serializable
data class RadioStatsToday(val chapters: Int = 0, val minutes: Int = 0)
