/*
 * Marks a lesson done on the server and reports the outcome through states the caller owns.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.KursLessonDoneResp

internal suspend fun markLessonDone(
	lessonId: Int,
	doneBusy: MutableState<Boolean>,
	done: MutableState<Boolean>,
	doneMsg: MutableState<String>,
) {
	val r: KursLessonDoneResp? = runCatching { BookApi.kursDoneLesson(lessonId) }.getOrNull()
	doneBusy.value = false
	// If the call threw, runCatching gives null. In that case, or when ok is false, doneMsg gets
	// the server's non-blank message, otherwise a fallback.
	if (r != null && r.ok) done.value = true else
		doneMsg.value = r?.error?.msg?.takeIf { it.isNotBlank() } ?: "Не получилось отметить занятие"
}
