/*
 * Serializable error pair of code and message, both optional in decoded input.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class AwardsErr(
    val code: String = "",
    val msg: String = "",
)
