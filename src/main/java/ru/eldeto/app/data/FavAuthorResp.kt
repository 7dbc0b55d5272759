/*
 * Serializable reply with a success flag, two counts and an optional ApiErr; missing keys fall
 * back to their defaults.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FavAuthorResp(
    val ok: Boolean = false,
    val favorite: Int = 0,
    val total: Int = 0,
    val error: ApiErr? = null
)
