/*
 * Requests a course certificate and clears busy on every outcome. On success it calls onChanged;
 * otherwise it stores an error message.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi

private class CourseCertSubmitter(
    private val onChanged: () -> Unit,
    private val courseId: Int,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String>,
) {
    suspend fun submit() {
        val r = runCatching { BookApi.kursCertRequest(courseId) }.getOrNull()
        busy.value = false
        if (r != null && r.ok) {
            onChanged()
        } else {
            // runCatching turns a thrown call into null, so exceptions get the fixed fallback text
            // just as blank server messages do.
            err.value = r?.error?.msg?.takeIf { it.isNotBlank() } ?: "Сертификат не выдался"
        }
    }
}
