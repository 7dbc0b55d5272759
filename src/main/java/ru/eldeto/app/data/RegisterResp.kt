/*
 * Serializable registration result: error is null when absent, and the other fields take defaults.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable data class RegisterResp(
    val ok: Boolean = false,
    val access_token: String = "",
    val user: RegUser = RegUser(),
    val error: RegError? = null
)
