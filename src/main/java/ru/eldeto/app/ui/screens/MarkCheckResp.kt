/*
 * Decodes a mark-check reply into flags, mark fields, an optional author and a book list.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input where any field is
 * missing.
 */
@Serializable
internal data class MarkCheckResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val found: Boolean = false,
    val mark_no: String = "",
    val active: Boolean = false,
    val issued: String = "",
    val author: MarkAuthorRef? = null,
    val books_count: Int = 0,
    val books: List<MarkBookRef> = emptyList(),
    val deposits: Int = 0
)
