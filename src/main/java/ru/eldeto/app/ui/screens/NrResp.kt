package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

// Ответ с профилем чтеца, его книгами и главами.
@Serializable
data class NrResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val narrator: NrPerson = NrPerson(),
    val books: List<NrBook> = emptyList(),
    val chapters: List<NrTrack> = emptyList()
)
