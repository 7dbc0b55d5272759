/*
 * Serializable genres response; absent keys decode to false and an empty list.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GenresResp(val ok: Boolean = false, val genres: List<Genre> = emptyList())
