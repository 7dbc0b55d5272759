/*
 * Holds one serializable step record whose item and option lists come from other data types.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input that omits any field.
 */
@Serializable
data class AnketaStep(
    val key: String = "",
    val type: String = "",
    val title: String = "",
    val sub: String = "",
    val max: Int = 0,
    val items: List<AnketaNumber> = emptyList(),
    val options: List<AnketaOption> = emptyList(),
)
