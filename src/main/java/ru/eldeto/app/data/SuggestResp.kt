/*
 * Serializable response carrying a query string and its Sugg list.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let missing JSON keys decode as false or empty.
 */
@Serializable
data class SuggestResp(
  val ok: Boolean = false,
  val q: String = "",
  val sugg: List<Sugg> = emptyList(),
  val did: String = ""
)
