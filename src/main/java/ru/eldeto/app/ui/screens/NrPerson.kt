/*
 * Holds one person's profile fields, counts and links as an immutable, serializable value.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a key still decodes, leaving that field zero,
 * empty text or an empty list.
 */
@Serializable
data class NrPerson(
    val id: Int = 0,
    val username: String = "",
    val name: String = "",
    val avatar: String = "",
    val about: String = "",
    val links: List<NrLink> = emptyList(),
    val url: String = "",
    val profile_url: String = "",
    val chapters: Int = 0,
    val books: Int = 0,
    val seconds: Int = 0,
    val dur_txt: String = "",
    val plays: Int = 0,
    val followers: Int = 0,
    val i_follow: Int = 0
)
