/*
 * Serializable rejection record of reason and created strings, both empty when absent from decoded
 * input.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoRejected(
    val reason: String = "",
    val created: String = ""
)
