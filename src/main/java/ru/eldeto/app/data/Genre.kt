/*
 * Serializable genre record whose defaults let JSON that omits any key still decode.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Genre(val id: Int = 0, val name: String = "", val slug: String = "", val books_count: Int = 0)
