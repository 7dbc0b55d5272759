/*
 * Sends a lesson's chosen answers for checking and writes the outcome into Compose states owned by
 * the caller.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.KursQuizResp

private suspend fun checkQuiz(
    lessonId: Int,
    answers: MutableState<Map<Int, Int>>,
    busy: MutableState<Boolean>,
    result: MutableState<KursQuizResp?>,
    err: MutableState<String?>,
) {
    // Any exception becomes null and is handled as a failed reply.
    val r = runCatching { BookApi.kursQuizCheck(lessonId, answers.value) }.getOrNull()
    // Busy clears before either outcome is published, failures included.
    busy.value = false
    if (r?.ok == true) result.value = r
    else err.value = r?.error?.msg?.takeIf { it.isNotBlank() } ?: "Тест не проверился"
}
