/*
 * Serializable response with an ok flag, a list of selected integers and two strings; any field
 * missing from the input takes its default.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RadioPrefResp(
    val ok: Boolean = false,
    val selected: List<Int> = emptyList(),
    val e: String = "",
    val msg: String = "",
)
