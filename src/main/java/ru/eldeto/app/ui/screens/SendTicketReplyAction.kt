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
            // Any exception, not just a network one, ends in the no-network toast below.
            replyTicket(ticketId, text, imgBytesState.value, imgNameState.value)
        }
    e.onSuccess {
        // Input and attachment are cleared only on ok, so a rejected reply stays editable for
        // another try.
        if (it.ok) {
            inputState.value = ""
            imgUriState.value = null
            imgBytesState.value = null
            val retry = retryState.intValue
            retryState.intValue = retry + 1
        } else {
            // Duration 1 is LENGTH_LONG. A blank server message falls back to generic text.
            Toast.makeText(ctx, it.msg.takeIf { msg -> msg.isNotBlank() } ?: "Не удалось отправить", 1).show()
        }
    }
    e.onFailure {
        Toast
            .makeText(ctx, "Нет сети — сообщение не отправлено", 0)
            .show()
    }
    sendingState.value = false
}
