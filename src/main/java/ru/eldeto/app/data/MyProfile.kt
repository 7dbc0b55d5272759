/*
 * Serializable user profile whose snake_case fields all have defaults, so missing keys decode as 0
 * or empty strings.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyProfile(
    val user_id: Int = 0,
    val username: String = "",
    val first_name: String = "",
    val last_name: String = "",
    val about: String = "",
    val city: String = "",
    val website: String = "",
    val email: String = "",
    val avatar: String = ""
)
