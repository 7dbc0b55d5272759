/*
 * Sends a lesson's homework text and writes the outcome into caller-owned states. The busy flag is
 * always cleared, and success passes a KursHomework built from the response to onHw.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.KursHomework
import ru.eldeto.app.data.KursHomeworkSendResp

internal suspend fun sendHomework(
	lessonId: Int,
	text: MutableState<String>,
	busy: MutableState<Boolean>,
	note: MutableState<String>,
	err: MutableState<String>,
	onHw: (KursHomework) -> Unit,
) {
	val r: KursHomeworkSendResp? = runCatching { BookApi.kursHomeworkSend(lessonId, text.value) }.getOrNull()
	busy.value = false
	if (r != null && r.ok) {
		note.value = r.msg
		// The answer is taken from text.value as it is after the suspending call, and the other
		// fields come from the response.
		onHw(KursHomework(status = r.status, score = r.score, passed = r.passed, review = r.review,
			answer = text.value, tries_left = r.tries_left))
	} else err.value = r?.error?.msg?.takeIf { it.isNotBlank() } ?: "Работа не отправилась"
}
