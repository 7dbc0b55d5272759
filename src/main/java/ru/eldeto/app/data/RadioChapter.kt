package ru.eldeto.app.data

import kotlinx.serialization.Serializable

// ── Радио: глава с аудио ──────────────────────────────────────────────────────

@Serializable
data class RadioChapter(
    val chapter_id: Int = 0,
    val title: String = "",
    val order: Int = 0,
    val dur: Int = 0,
    val dur_txt: String = "",
    val plays: Int = 0,
)
