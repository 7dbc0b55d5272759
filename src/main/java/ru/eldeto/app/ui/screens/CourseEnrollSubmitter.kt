/*
 * Enrolls the user in a course and clears busy on every outcome. Success is signalled by
 * incrementing reload rather than by calling a callback.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi

private class CourseEnrollSubmitter(
    private val courseId: Int,
    private val busy: MutableState<Boolean>,
    private val reload: MutableIntState,
    private val msg: MutableState<String>,
) {
    suspend fun submit() {
        val r = runCatching { BookApi.kursEnroll(courseId) }.getOrNull()
        busy.value = false
        if (r != null && r.ok) {
            // Bumping the counter, e.g. from 3 to 4, changes its value on every success, even a
            // repeated one, so anything reading it is notified each time.
            reload.intValue = reload.intValue + 1
        } else {
            msg.value = r?.error?.msg?.takeIf { it.isNotBlank() } ?: "Не удалось записаться"
        }
    }
}
