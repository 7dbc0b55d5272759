package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.KursPlan

private class CoursePlanSubmitter(
    private val plan: KursPlan?,
    private val onChanged: () -> Unit,
    private val courseId: Int,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String>,
) {
    suspend fun submit() {
        val on = plan == null || plan.active != 1
        // Only the course id and the flag are passed; the other schedule fields keep their defaults
        val r = runCatching { BookApi.kursPlanSet(courseId, on) }.getOrNull()
        // A thrown call becomes null, so it shows the fixed fallback text just as a rejection with
        // a blank message does.
        busy.value = false
        if (r != null && r.ok) {
            onChanged()
        } else {
            err.value = r?.error?.msg?.takeIf { it.isNotBlank() } ?: "Расписание не сохранилось"
        }
    }
}
