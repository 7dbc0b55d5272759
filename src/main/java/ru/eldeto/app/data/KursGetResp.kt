/*
 * Holds one decoded course response: course card, access, lesson rows, progress, plan, certificate
 * state, and an error object for failures.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any key missing from the JSON decodes to it; ok stays false
 * unless the body sets it.
 */
@Serializable
data class KursGetResp(
    val ok: Boolean = false,
    val course: KursCard? = null,
    val access: KursAccess = KursAccess(),
    val lessons: List<KursLessonRow> = emptyList(),
    val next_lesson: Int = 0,
    val progress: KursProgress = KursProgress(),
    val plan: KursPlan? = null,
    val anketa_need: Int = 0,
    val cert: KursCert? = null,
    val cert_ready: Int = 0,
    val cert_left: List<String> = emptyList(),
    val error: ApiErr? = null,
)
