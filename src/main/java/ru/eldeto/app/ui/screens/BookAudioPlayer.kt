package ru.eldeto.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.data.AudioChapter
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.BookAudioResp
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/** Озвучка книги (или стихотворения): первая доступная запись играет сразу; закрытая ведёт к покупке. */
@Composable
fun BookAudioPlayer(bookId: Int, onClose: () -> Unit, onBuy: (Int) -> Unit) {
    var audio by remember(bookId) { mutableStateOf<BookAudioResp?>(null) }
    var fail by remember(bookId) { mutableStateOf("") }
    var current by remember(bookId) { mutableStateOf<AudioChapter?>(null) }
    val mp = remember { MediaPlayer() }
    DisposableEffect(Unit) { onDispose { mp.release() } }
    LaunchedEffect(bookId) {
        runCatching { BookApi.bookAudio(bookId) }
            .onSuccess { a -> audio = a; current = a.chapters.firstOrNull { it.playable == 1 } }
            .onFailure { fail = it.friendlyError() }
    }
    LaunchedEffect(current) {
        val ch = current ?: return@LaunchedEffect
        runCatching { mp.reset(); mp.setDataSource(ch.mp3); mp.setOnPreparedListener { it.start() }; mp.prepareAsync() }
    }
    LaCard(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), title = "Аудио") {
        val a = audio
        when {
            fail.isNotEmpty() -> Text(fail, color = muted, fontSize = 13.sp)
            a == null -> CircularProgressIndicator(Modifier.size(20.dp), color = brand, strokeWidth = 2.dp)
            a.chapters.isEmpty() -> Text("Озвучки пока нет", color = muted, fontSize = 13.sp)
            else -> a.chapters.forEach { ch ->
                Text(
                    (if (ch.playable != 1) "🔒 " else if (ch == current) "▶ " else "") + ch.title,
                    color = if (ch == current) brand else MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth()
                        .clickable { if (ch.playable == 1) current = ch else onBuy(a.book.id) }.padding(vertical = 6.dp),
                )
            }
        }
        Text("Закрыть", color = accent, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onClose).padding(top = 8.dp))
    }
}
