/*
 * Models one withdrawal as a serializable data record.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults make every property optional when decoding.
 */
@Serializable
data class Withdrawal(
    val id: Int = 0,
    val amount_kop: Int = 0,
    val status: String = "",
    val method: String = "",
    val created: String = "",
    val processed: String = "",
    val note: String = "",
    val akt_url: String = "",
    val schet_url: String = ""
)
