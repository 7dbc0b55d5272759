/*
 * Holds five serializable integer settings; any setting absent from decoded input takes its
 * default of 1.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BiblioConfig(
    val show_characters: Int = 1,
    val show_locations:  Int = 1,
    val show_relmap:     Int = 1,
    val show_world:      Int = 1,
    val show_scenes:     Int = 1,
)
