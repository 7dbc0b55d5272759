/*
 * Models a typed link from one id to another; every field has a default, so kotlinx serialization
 * can decode input that leaves any of them out.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the expected format.
 */
@Serializable
data class BiblioRelation(
    val id: Int = 0,
    val from_id: Int = 0,
    val to_id: Int = 0,
    val type: String = "",
    val type_label: String = "",
    val label: String = "",
    val descr: String = "",
    val strength: Int = 3,
    val directed: Int = 0,
    val color: String = "#8a8f98",
)
