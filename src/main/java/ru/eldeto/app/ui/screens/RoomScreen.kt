package ru.eldeto.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import ru.eldeto.app.data.BookApi

/** Комната студии: страница встречи (StudioEventScreen); вход в эфир открывает страницу события на сайте. */
@Composable
fun RoomScreen(
    id: Int,
    onOpenAuthor: (Int) -> Unit,
    onLogin: () -> Unit,
    onOpenWeb: (url: String, title: String) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    StudioEventScreen(
        eventId = id,
        // StudioEventScreen hands over only the id, so the event is read again for its url.
        onEnterRoom = { eventId ->
            scope.launch {
                runCatching { BookApi.studioEvent(eventId).event }.getOrNull()?.let { onOpenWeb(it.url, it.title) }
            }
        },
        onOpenAuthor = onOpenAuthor,
        onLogin = onLogin,
        onBack = onBack,
    )
}
