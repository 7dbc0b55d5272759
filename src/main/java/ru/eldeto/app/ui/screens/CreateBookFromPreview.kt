/*
 * Sends an import preview's fields to BookApi.importCreate and reports the outcome through Compose
 * states the caller owns: a message, the new book id on success, and the busy flag.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.ImportPreview

suspend fun createBookFromPreview(
    preview: ImportPreview,
    msg: MutableState<String>,
    doneId: MutableState<Int>,
    busy: MutableState<Boolean>
) {
    runCatching {
        BookApi.importCreate(
            preview.title,
            preview.annotation,
            preview.genre_id,
            preview.cover_url,
            preview.source,
            preview.source_url
        )
    }.onSuccess { resp ->
        if (resp.ok && resp.book_id > 0) {
            msg.value = resp.msg
            doneId.value = resp.book_id
        } else {
            msg.value = (resp.error?.msg ?: "Не удалось перенести").ifBlank { "Не удалось перенести" }
        }
    }.onFailure { msg.value = it.friendlyError() }
    // This is reached after success, rejection or a caught failure, so busy is reset in each case.
    busy.value = false
}
