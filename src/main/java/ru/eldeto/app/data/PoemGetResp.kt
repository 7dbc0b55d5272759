/*
 * Decoded API response; every field has a default, so fields missing from the payload still
 * deserialize.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PoemGetResp(
    val ok: Boolean = false,
    val poem: PoemFull? = null,
    val book: PoemFull? = null,
    val more_title: String = "",
    val more: List<PoemItem> = emptyList(),
    val also: List<PoemItem> = emptyList(),
    val error: ApiErr? = null
) {
    /**
     * Prefers poem and returns book only when poem is null.
     */
    val item: PoemFull? get() = poem ?: book
}
