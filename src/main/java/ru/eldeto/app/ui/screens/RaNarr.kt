/*
 * Serializable counts of chapters, books, seconds and plays; any field missing in input decodes as
 * zero.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable data class RaNarr(
    val chapters: Int = 0,
    val books:    Int = 0,
    val seconds:  Int = 0,
    val plays:    Int = 0,
)
