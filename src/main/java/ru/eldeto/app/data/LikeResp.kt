/*
 * Serializable like reply where ok, liked and likes default to false or zero, and ApiErr defaults
 * to null.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LikeResp(
    val ok: Boolean=false,
    val liked: Int=0,
    val likes: Int=0,
    val error: ApiErr? = null
)
