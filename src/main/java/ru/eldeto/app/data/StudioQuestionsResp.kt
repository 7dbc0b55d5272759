package ru.eldeto.app.data

import kotlinx.serialization.Serializable

// ── Ответ вопросов ────────────────────────────────────────────────────────────
@Serializable
data class StudioQuestionsResp(
    val ok: Boolean = false,
    val questions: List<StudioQuestion> = emptyList()
)
