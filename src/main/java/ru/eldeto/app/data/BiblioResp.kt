/*
 * Serializable record pairing an ok flag and book_id with a Biblio.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Any field missing from the input decodes to its default.
 */
@Serializable
data class BiblioResp(
    val ok: Boolean = false,
    val book_id: Int = 0,
    val biblio: Biblio = Biblio()
)
