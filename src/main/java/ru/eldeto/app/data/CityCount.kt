/*
 * Serializable city-and-count pair; absent fields decode as an empty string and zero.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable data class CityCount(val city: String = "", val count: Int = 0)
