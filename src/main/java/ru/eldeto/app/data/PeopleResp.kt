/*
 * Decoded response with an ok flag and authors; absent fields become false and empty.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PeopleResp(val ok: Boolean = false, val people: List<Author> = emptyList())
