package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode as empty strings or zero.
 */
@Serializable
data class PayHistoryItem(
    val kind: String = "",
    val amount: Double =0.0,
    val note: String = "",
    val created: String = "",
    /** A short mark shown after the note, e.g. for bonus operations. */
    val badge: String = ""
)
