/*
 * Serializable response bundling RadioCat entries and selected integers; defaults cover absent
 * keys.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RadioCatsResp(
    val ok: Boolean = false,
    val cats: List<RadioCat> = emptyList(),
    val selected: List<Int> = emptyList(),
    val auth: Int = 0,
)
