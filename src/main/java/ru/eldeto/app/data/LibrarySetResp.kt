/*
 * Serializable reply to a library change; missing JSON keys decode to false, zero or empty.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable data class LibrarySetResp(
    val ok: Boolean = false,
    val in_library: Int = 0,
    val status: String = ""
)
