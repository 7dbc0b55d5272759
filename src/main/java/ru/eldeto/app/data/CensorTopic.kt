/*
 * Serializable name-and-percent pair; missing fields decode to an empty string and zero.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CensorTopic(
    val name: String = "",
    val percent: Int = 0,
)
