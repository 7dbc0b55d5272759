/*
 * Serializable play counts keyed by chapter_id; any field missing from the input decodes as zero.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class RadioPlaysTrack(
    val chapter_id: Int = 0, val plays: Int = 0, val book_plays: Int = 0,
)
