/*
 * Reads an image from a content Uri and uploads it as the book's cover, reporting through Compose
 * states. busy is set true first and back to false on every exit path, while msg holds the status
 * text. A successful upload stores the returned cover name in the form and increments coverBust.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.MyBookForm

internal suspend fun pickCoverUpload(
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    ctx: Context,
    uri: Uri,
    form: MutableState<MyBookForm>,
    coverBust: MutableState<Int>,
) {
    busy.value = true
    msg.value = "Загружаю обложку…"
    // Reading runs on the IO dispatcher; a thrown error or a null stream both give null, which
    // ends the call early.
    val bytes = withContext(Dispatchers.IO) {
        runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    } ?: run {
        msg.value = "Не удалось прочитать файл"
        busy.value = false
        return
    }
    // 12 × 1024 × 1024 = 12,582,912 bytes; a larger file is refused before any network call.
    if (bytes.size > 12 * 1024 * 1024) {
        msg.value = "Картинка тяжелее 12 МБ"
        busy.value = false
        return
    }
    runCatching { BookApi.coverUpload(form.value.id, bytes, "cover.jpg") }
        .onSuccess { r ->
            if (r.ok) {
                if (r.cover.isNotEmpty()) {
                    // The cover takes the new name, and its thumbnail is reset to an empty string
                    form.value = form.value.copy(cover = r.cover, cover_thumb = "")
                }
                // Incremented even when no new cover name came back.
                coverBust.value = coverBust.value + 1
                msg.value = "Обложка обновлена"
            } else {
                // Known server error codes get their own messages, and any other code gets the
                // generic retry text.
                msg.value =
                    when (r.e) {
                        "img" -> "Обложка не подошла — нужен JPG, PNG или WebP"
                        "own" -> "Это не ваша книга"
                        "auth" -> "Нужно войти заново"
                        "size" -> "Картинка тяжелее 12 МБ"
                        else -> "Обложка не загрузилась, попробуйте ещё раз"
                    }
            }
        }
        .onFailure { msg.value = "Обложка не загрузилась, попробуйте ещё раз" }
    busy.value = false
}
