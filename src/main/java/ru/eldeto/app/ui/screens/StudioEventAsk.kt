package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.StudioEventFull

internal suspend fun studioEventAsk(
    e: StudioEventFull,
    t: String,
    ask: MutableState<String>,
    sending: MutableState<Boolean>,
    onAsked: () -> Unit,
) {
    // A failed request keeps the typed question and skips onAsked; cancellation is passed on.
    try { BookApi.studioAsk(e.id, t) } catch (x: Throwable) { if (x is CancellationException) throw x; sending.value = false; return }
    ask.value = ""
    sending.value = false
    // onAsked runs once the question is sent, after the form resets.
    onAsked()
}
