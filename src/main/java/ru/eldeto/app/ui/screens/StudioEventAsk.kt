package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.StudioEventFull

internal suspend fun studioEventAsk(
    e: StudioEventFull,
    t: String,
    ask: MutableState<String>,
    sending: MutableState<Boolean>,
    onAsked: () -> Unit,
) {
    // A failed request is ignored; the form is reset either way.
    try { BookApi.studioAsk(e.id, t) } catch (_: Throwable) {}
    ask.value = ""
    sending.value = false
    // onAsked runs even when the request failed, after the form resets.
    onAsked()
}
