/*
 * Models a decoded API reply made of an ok flag, two integer counters, display texts, a step list,
 * saved answers, and an optional map and error.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode a reply that leaves out any
 * field.
 */
@Serializable
data class KursAnketaResp(
    val ok: Boolean = false,
    val has_anketa: Int = 0,
    val need: Int = 0,
    val title: String = "",
    val intro: String = "",
    val submit: String = "",
    val note: String = "",
    val steps: List<AnketaStep> = emptyList(),
    val answers: AnketaAnswers = AnketaAnswers(),
    val map: AnketaMap? = null,
    val error: ApiErr? = null
)
