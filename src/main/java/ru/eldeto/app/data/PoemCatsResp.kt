package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** The poem categories with their counts; total counts every poem. */
@Serializable
data class PoemCatsResp(
    val ok: Boolean = false,
    val cats: List<PoemCat> = emptyList(),
    val total: Int = 0,
)
