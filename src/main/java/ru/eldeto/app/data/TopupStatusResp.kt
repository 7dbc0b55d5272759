/*
 * Top-up status reply for kotlinx.serialization, where keys missing from the input decode to
 * false, empty or zero.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TopupStatusResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val paid: Boolean = false,
    val amount: Double = 0.0,
    val balance: Double = 0.0,
)
