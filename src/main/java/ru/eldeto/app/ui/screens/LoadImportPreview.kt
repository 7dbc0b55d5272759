/*
 * Previews the URL held in url and stores the preview plus refreshed quota counters, or else sets
 * an error message; busy is reset afterwards either way.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.ImportPreview
import ru.eldeto.app.data.ImportStateResp

suspend fun loadImportPreview(
    url: MutableState<String>,
    preview: MutableState<ImportPreview?>,
    state: MutableState<ImportStateResp?>,
    msg: MutableState<String>,
    busy: MutableState<Boolean>
) {
    runCatching { BookApi.importPreview(url.value) }
        .onSuccess { resp ->
            if (resp.ok && resp.preview != null) {
                preview.value = resp.preview
                val old = state.value
                // Only the quota counters are refreshed; the rest of the state is kept
                state.value = old?.copy(used24 = resp.used24, limit = resp.limit, left = resp.left)
            } else {
                msg.value = (resp.error?.msg ?: "Не удалось разобрать страницу").ifBlank { "Не удалось разобрать страницу" }
            }
        }
        .onFailure { msg.value = it.friendlyError() }
    busy.value = false
}
