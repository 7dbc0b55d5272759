/*
 * Holds a serializable book id and title; absent keys decode to defaults.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContestBookRef(val id: Int = 0, val title: String = "")
