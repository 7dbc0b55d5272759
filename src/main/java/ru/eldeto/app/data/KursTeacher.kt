/*
 * Serializable teacher record whose defaulted fields let decoding succeed when keys are absent.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class KursTeacher(
    val id: Int = 0,
    val name: String = "",
    val username: String = "",
    val avatar: String = "",
    val url: String = "",
)
