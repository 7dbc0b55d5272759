/*
 * Holds one decoded page of a poem list; every field has a default, so kotlinx serialization
 * accepts JSON that omits any key.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PoemsListResp(
    val ok: Boolean = false,
    val page: Int = 1,
    val limit: Int = 20,
    val total: Int = 0,
    val has_more: Int = 0,
    val sort: String = "new",
    val cat: PoemCat = PoemCat(),
    val items: List<PoemItem> = emptyList()
)
