/*
 * Serializable reply; absent fields default to false, empty strings and zero counts.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContestActionResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val votes: Int = 0,
    val voted: Int = 0
)
