/*
 * Sends the text and optional image through createTicket. A reply with ok and a positive ticket_id
 * shows a long toast and hands that id to onDone. Any other reply puts its msg, or a default, into
 * err, and a thrown exception sets a no-network message. Afterwards busy is reset to false.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun submitTicket(
    t: String,
    imgBytes: MutableState<ByteArray?>,
    imgName: MutableState<String?>,
    ctx: Context,
    onDone: (Int) -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        createTicket(t, imgBytes.value, imgName.value)
    }.onSuccess {
        if (it.ok && it.ticket_id > 0) {
            Toast.makeText(
                ctx, it.msg.ifBlank { "Обращение отправлено" }, Toast.LENGTH_LONG,
            ).show()
            onDone(it.ticket_id)
        } else {
            err.value = it.msg.ifBlank { "Не удалось отправить обращение" }
        }
    }.onFailure { err.value = "Нет сети — обращение не отправлено" }
    busy.value = false
}
