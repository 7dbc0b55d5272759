package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/** Лента прослушиваний. */
@Serializable
data class RadioPlaysFeed(
    val tracks: List<RadioPlaysTrack> = emptyList(),
)
