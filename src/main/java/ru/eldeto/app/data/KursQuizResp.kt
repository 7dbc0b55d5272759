package ru.eldeto.app.data

import kotlinx.serialization.Serializable

// --- Результат отправки квиза ---
@Serializable
data class KursQuizResp(
    val ok: Boolean = false,
    val score: Int = 0,
    val right: Int = 0,
    val total: Int = 0,
    val passed: Boolean = false,
    val pass_score: Int = 60,
    val answers: List<KursQuizAnswer> = emptyList(),
    val progress: KursProgress = KursProgress(),
    val error: ApiErr? = null
)
