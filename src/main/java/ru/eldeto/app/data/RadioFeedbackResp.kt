/*
 * Serializable response with an ok flag, two integers and two strings; any field missing from the
 * input takes its default.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RadioFeedbackResp(
    val ok: Boolean = false,
    val `val`: Int = 0,
    val book_id: Int = 0,
    val e: String = "",
    val msg: String = "",
)
