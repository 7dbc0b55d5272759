/*
 * Posts one text message through BookApi.chatSend and appends the returned message locally on
 * success. Refusals and exceptions only show a toast, and sending is reset on every path.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.ChatMsg

/** Отправляет текст из поля ввода. */
internal suspend fun sendChatMessage(
    userId: Int,
    text: String,
    raw: String,
    context: Context,
    messages: MutableState<List<ChatMsg>>,
    input: MutableState<String>,
    listState: LazyListState,
    sending: MutableState<Boolean>,
) {
    runCatching { BookApi.chatSend(userId, text) }.onSuccess { resp ->
        if (resp.ok) {
            messages.value = messages.value + resp.message
            // снимаем из поля только отправленный текст
            input.value = input.value.removePrefix(raw)
            runCatching { listState.animateScrollToItem(0) }
        } else {
            Toast.makeText(context, "Не удалось отправить", Toast.LENGTH_SHORT).show()
        }
    }.onFailure {
        Toast.makeText(context, "Нет сети — сообщение не отправлено", Toast.LENGTH_SHORT).show()
    }
    sending.value = false
}
