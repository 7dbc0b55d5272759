package ru.eldeto.app.data

import kotlinx.serialization.Serializable

// Подсказка автокомплита
@Serializable
data class Sugg(
  val label: String = "",
  val type: String = "",
  val sub: String = "",
  val key: String = "",
  val id: Int = 0,
  val url: String = "",
  val img: String = ""
)
