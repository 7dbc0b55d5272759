/*
 * Serializable holder of a flag and four strings; keys missing from the input decode to false or
 * empty.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class MarkIssueResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val mark_no: String = "",
    val issued: String = "",
)
