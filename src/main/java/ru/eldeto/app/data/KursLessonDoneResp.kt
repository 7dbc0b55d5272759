/*
 * Serializable response holding an ok flag, lesson and teacher ids, progress and an error that
 * stays null when absent.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class KursLessonDoneResp(
    val ok: Boolean = false,
    val lesson_id: Int = 0,
    val teacher: Int = 0,
    val progress: KursProgress = KursProgress(),
    val error: ApiErr? = null
)
