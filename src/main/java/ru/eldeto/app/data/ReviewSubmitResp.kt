/*
 * Serializable review-submission response; every field has a default, so missing JSON keys still
 * decode.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviewSubmitResp(
    val ok: Boolean = false,
    val status: Int = 0,
    val msg: String = "",
    val e: String = ""
)
