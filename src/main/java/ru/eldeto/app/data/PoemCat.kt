package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** A poem category with the number of poems in it. */
@Serializable
data class PoemCat(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    val count: Int = 0,
)
