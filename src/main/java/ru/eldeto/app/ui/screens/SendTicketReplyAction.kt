/*
 * Builds a suspend block that sends a ticket reply with the current image bytes and name, then
 * clears the draft if the reply is accepted or shows a toast if it is not. sendingState is reset
 * to false after every outcome, including a thrown error.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/* ───────────────── отправка ответа в тикет ───────────────── */

internal fun SendTicketReplyAction(
    ticketId: Int,
    text: String,
    imgBytesState: MutableState<ByteArray?>,
    imgNameState: MutableState<String?>,
    ctx: Context,
    inputState: MutableState<String>,
    imgUriState: MutableState<Uri?>,
    retryState: MutableIntState,
    sendingState: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    val e =
        runCatching {
            // runCatching turns any exception from replyTicket into the onFailure branch, so the
            // block still reaches the final sendingState reset.
            replyTicket(ticketId, text, imgBytesState.value, imgNameState.value)
        }
    e.onSuccess {
        if (it.ok) {
            inputState.value = ""
            imgUriState.value = null
            imgBytesState.value = null
            // The counter is incremented, not set, so each successful send produces a new value
            // that an observer can react to.
            retryState.intValue += 1
        } else {
            // A blank server message falls back to generic text.
            Toast.makeText(ctx, it.msg.takeIf { msg -> msg.isNotBlank() } ?: "Не удалось отправить", Toast.LENGTH_LONG).show()
        }
    }
    e.onFailure {
        Toast
            .makeText(ctx, "Нет сети — сообщение не отправлено", Toast.LENGTH_SHORT)
            .show()
    }
    sendingState.value = false
}
