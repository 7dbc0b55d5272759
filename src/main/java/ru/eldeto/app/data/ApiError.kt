/*
 * Holds the error text sent by the server; it defaults to empty when the field is missing from the
 * JSON.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val error_text: String = "")
