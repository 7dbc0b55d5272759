/*
 * Loads the import state from BookApi; only an ok response replaces the stored value, so errors
 * keep the previous state.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.ImportStateResp

suspend fun fetchImportState(state: MutableState<ImportStateResp?>) {
    runCatching { BookApi.importState() }
        .onSuccess { resp ->
            if (resp.ok) {
                state.value = resp
            }
        }
}
