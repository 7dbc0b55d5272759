/*
 * Reads a picked image from a content Uri, rejects unreadable or oversized files, then uploads the
 * bytes as the profile avatar and reports the outcome through note. saving stays true throughout
 * and is reset on every return path.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.eldeto.app.data.BookApi

internal suspend fun uploadPickedAvatar(
    saving: MutableState<Boolean>,
    note: MutableState<String>,
    context: Context,
    uri: Uri,
    avatar: MutableState<String>,
) {
    saving.value = true
    note.value = ""
    // Reading runs on the IO dispatcher, and both a null stream and a thrown error collapse to
    // null.
    val bytes = withContext(Dispatchers.IO) {
        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            .getOrNull()
    }
    if (bytes == null) {
        note.value = "Не удалось прочитать файл"
        saving.value = false
        return
    }
    // 6 MiB is 6,291,456 bytes, so a file of exactly that size passes.
    if (bytes.size > 6 * 1024 * 1024) {
        note.value = "Фото больше 6 МБ — выберите поменьше"
        saving.value = false
        return
    }
    // A thrown error gives the generic failure note. A refusal shows the server's msg, or a
    // fallback when msg is empty.
    runCatching { BookApi.profileAvatar(bytes) }
        .onSuccess { r ->
            if (r.ok) {
                avatar.value = r.avatar
                note.value = "Аватар обновлён"
            } else {
                note.value = r.msg.ifEmpty { "Не удалось загрузить" }
            }
        }
        .onFailure { note.value = "Не удалось загрузить фото" }
    saving.value = false
}
