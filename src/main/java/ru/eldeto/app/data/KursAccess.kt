/*
 * Serializable record of access fields; any field missing from input takes its zero or empty
 * default.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class KursAccess(
    val can: Int = 0,
    val reason: String = "",
    val teacher: Int = 0,
    val enrolled: Int = 0,
    val paid: Int = 0,
)
