/*
 * Decoded reply to an import request: new book id and slug, usage counts, message, optional error.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys still decode; limit falls back to 2.
 */
@Serializable
data class ImportCreateResp(
    val ok: Boolean=false,
    val book_id: Int=0,
    val slug: String="",
    val used24: Int=0,
    val limit: Int=2,
    val left: Int=0,
    val msg: String="",
    val error: ApiErr? = null
)
