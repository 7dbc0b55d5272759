/*
 * Serializable login reply with an api_status string, a nullable access token and a nullable
 * ApiError, each defaulted.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResp(
    val api_status: String = "",
    val access_token: String? = null,
    val errors: ApiError? = null
)
