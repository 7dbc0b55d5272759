/*
 * Sends a new poem to BookApi and writes the outcome into shared state: the new id on success,
 * otherwise an error message.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi

internal suspend fun publishPoem(
    title: MutableState<String>,
    catId: MutableState<Int>,
    text: MutableState<String>,
    tags: MutableState<String>,
    doneId: MutableState<Int>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        BookApi.poemCreate(
            title.value.trim(),
            catId.value,
            text.value,
            tags.value.trim(),
        )
    }.onSuccess { resp ->
        if (resp.ok && resp.id > 0) {
            doneId.value = resp.id
        } else {
            // A blank or missing server message falls back to the generic failure text.
            msg.value = resp.error?.msg?.ifBlank { "Не получилось опубликовать" } ?: "Не получилось опубликовать"
        }
    }.onFailure { e -> msg.value = e.friendlyError() }
    // Reached after either outcome, because runCatching catches the thrown error, so busy always
    // clears.
    busy.value = false
}
