/*
 * Serializable bundle of config plus character, relation, location, world and scene lists;
 * defaults let fields missing from input deserialize.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Biblio(
    val config: BiblioConfig = BiblioConfig(),
    val characters: List<BiblioChar> = emptyList(),
    val relations: List<BiblioRelation> = emptyList(),
    val locations: List<BiblioLocation> = emptyList(),
    val world: List<BiblioWorld> = emptyList(),
    val scenes: List<BiblioScene> = emptyList()
) {
    /**
     * Ignores config and relations, so a biblio holding only relations still counts as empty.
     */
    val isEmpty: Boolean get() = characters.isEmpty() && locations.isEmpty() && world.isEmpty() && scenes.isEmpty()
}
