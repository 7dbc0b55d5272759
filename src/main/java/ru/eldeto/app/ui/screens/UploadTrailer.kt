/*
 * Reads a picked video through the content resolver on the IO dispatcher, checks its size, and
 * uploads it as the trailer of the book in form. While this runs, busy is true and msg reports
 * progress and the outcome. A successful upload increments reload so that observers can refetch.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.MyBookForm

private suspend fun uploadTrailer(
    busy: MutableState<Boolean>, msg: MutableState<String>, ctx: Context, uri: Uri, form: MutableState<MyBookForm>, reload: MutableState<Int>,
) {
    fun setBusy(v: Boolean) { busy.value = v }
    fun setMsg(v: String) { msg.value = v }
    setBusy(true); setMsg("Загружаю трейлер…")
    // Any read error, or a null stream, becomes null and is reported as an unreadable file.
    val bytes = withContext(Dispatchers.IO) { runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() }
    if (bytes == null) { setMsg("Не удалось прочитать файл"); setBusy(false); return }
    // The server accepts trailers up to 20 MB
    if (bytes.size > 20 * 1024 * 1024) { setMsg("Видео тяжелее 20 МБ"); setBusy(false); return }
    // Exceptions thrown by the upload are caught here and end in the generic retry message.
    val r = runCatching { BookApi.trailerUpload(form.value.id, bytes, "trailer.mp4") }
    // Server error codes size, format and own get specific messages; any other code gets the
    // generic one.
    r.onSuccess { resp -> if (resp.ok) { setMsg("Трейлер загружен"); reload.value = reload.value + 1 }
        else setMsg(when (resp.e){"size"->"Видео тяжелее 20 МБ";"format"->"Нужен файл mp4, webm или mov";"own"->"Это не ваша книга";else->"Трейлер не загрузился, попробуйте ещё раз"})}
    r.onFailure { setMsg("Трейлер не загрузился, попробуйте ещё раз") }
    // Busy is reset on every path, because the early returns above clear it themselves.
    setBusy(false)
}
