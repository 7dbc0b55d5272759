/*
 * Uploads a finished voice recording, then bumps reload so the feed refetches it rather than
 * appending it locally; sending is cleared on every exit path.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import java.io.File
import ru.eldeto.app.data.BookApi

/** Отправляет записанную аудиозаметку и подтягивает её в ленту. */
internal suspend fun sendVoiceMessage(
    recSeconds: MutableState<Int>,
    file: File,
    sending: MutableState<Boolean>,
    userId: Int,
    context: Context,
    reload: MutableState<Int>,
    listState: LazyListState,
) {
    // The duration is taken before the upload suspends, so later changes to recSeconds do not
    // affect what is sent.
    val seconds = recSeconds.value
    val bytes = runCatching { file.readBytes() }.getOrNull()
    // The file is deleted whether or not the read succeeded, so a failed read drops the recording
    // without sending it.
    runCatching { file.delete() }
    if (bytes == null) { sending.value = false; return }
    runCatching { BookApi.sendVoice(userId, bytes, seconds) }.onSuccess { resp ->
        if (resp.ok) {
            reload.value += 1                       // перезагружаем ленту — подтянется голосовое
            runCatching { listState.animateScrollToItem(0) }
        } else Toast.makeText(context, resp.msg.ifEmpty { "Не удалось отправить" }, Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, "Нет сети — запись не ушла", Toast.LENGTH_SHORT).show()
    }
    sending.value = false
}
