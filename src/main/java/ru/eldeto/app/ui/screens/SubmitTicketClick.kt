/*
 * Runs action, then in a launched coroutine marks busy and sends the text and image through
 * createTicket. On an ok reply with a positive ticket_id it shows a toast, empties the text, bytes
 * and name, and increments counter. Otherwise err gets the reply's msg, a default, or a no-network
 * message when the call throws.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun submitTicketClick(action: () -> Unit, scope: CoroutineScope, text: MutableState<String>, imgName: MutableState<String?>, step: Int, err: MutableState<String?>, busy: MutableState<Boolean>, context: Context, imgBytes: MutableState<ByteArray?>, counter: MutableIntState): Unit {
    action()
    scope.launch {
        busy.value = true
        // Cleared before the call so a message from an earlier attempt does not linger during this
        // one.
        err.value = null
        runCatching {
            createTicket(text.value, imgBytes.value, imgName.value)
        }.onSuccess {
            if (it.ok && it.ticket_id > 0) {
                android.widget.Toast.makeText(
                    context,
                    it.msg.ifBlank { "Обращение отправлено" },
                    android.widget.Toast.LENGTH_LONG
                ).show()
                text.value = ""
                imgBytes.value = null
                imgName.value = null
                counter.value++
            } else {
                err.value = it.msg.ifBlank { "Не удалось отправить обращение" }
            }
        }.onFailure {
            err.value = "Нет сети — обращение не отправлено"
        }
        busy.value = false
    }
}
