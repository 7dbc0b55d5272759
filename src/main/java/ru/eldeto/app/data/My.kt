/*
 * Serializable integer flags; each one defaults to zero when missing from the input.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class My(
    val purchased: Int = 0,
    val is_author: Int = 0,
    val has_access: Int = 0,
    val liked: Int = 0
)
