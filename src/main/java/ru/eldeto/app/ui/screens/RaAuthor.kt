/*
 * Holds one author profile for kotlinx.serialization; every property has a default, so keys
 * missing from the input take those values.
 */
package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Property names such as i_follow serve as the serialized keys as written.
 */
@Serializable data class RaAuthor(
  val id: Int=0, val username: String="", val name: String="",
  val avatar: String="", val cover: String="", val about: String="",
  val followers: Int=0, val i_follow: Int=0,
  val books_count: Int=0, val audio_chapters: Int=0, val plays_total: Int=0,
  val links: List<RaLink> = emptyList(),
  val narrator: RaNarr = RaNarr(),
  val narrator_url: String="", val profile_url: String=""
)
