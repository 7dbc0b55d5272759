/*
 * Serializable record of four integers, each optional and decoding to zero when missing from the
 * input.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthorSub(
    val enabled: Int = 0,
    val price: Int = 0,
    val fan_discount: Int = 0,
    val mine: Int = 0,
)
