/*
 * Runs the mark issue request for a suspend caller and clears the shared busy flag whatever the
 * outcome. On success it shows a toast and calls onReload; otherwise it writes a message into err.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class MarkMineOfferAction(
    private val ctx: Context,
    private val onReload: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String>,
) {
    suspend operator fun invoke() {
        val res = runCatching { markIssue() }
        // Busy is reset before the result is examined, so the flag goes false after both a reply
        // and an exception.
        busy.value = false
        res.onSuccess { r ->
            if (r.ok) {
                Toast.makeText(ctx, r.msg.ifBlank { "Знак ${r.mark_no} выдан" }, Toast.LENGTH_LONG).show()
                onReload()
            } else err.value = r.msg.ifBlank { "Не удалось выпустить знак" }
        }.onFailure { err.value = friendlyError(it) }
    }
}
