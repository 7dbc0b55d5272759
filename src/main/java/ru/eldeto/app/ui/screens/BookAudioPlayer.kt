/*
 * Loads one book's audio chapters from BookApi and immediately plays the first one whose playable
 * flag is 1. It then lists every chapter, marking locked ones with a lock and the one now playing
 * with an arrow. Playback lives in AudioController: play turns the playable chapters into its
 * playlist, picks the tapped one and starts AudioService. The UI only reads the controller's index
 * and book back to highlight a row. When the composable leaves or bookId changes, playback is
 * paused, but only if the controller still holds this book.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.audio.AudioController
import ru.eldeto.app.audio.AudioService
import ru.eldeto.app.data.AudioChapter
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.BookAudioResp
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/** Озвучка книги (или стихотворения): первая доступная запись играет сразу; закрытая ведёт к покупке.
 * Играет AudioController под AudioService, как радио; закрытие панели ставит эту книгу на паузу. */
@Composable
fun BookAudioPlayer(bookId: Int, onClose: () -> Unit, onBuy: (Int) -> Unit) {
    val ctx = LocalContext.current
    var audio by remember(bookId) { mutableStateOf<BookAudioResp?>(null) }
    var fail by remember(bookId) { mutableStateOf("") }
    val index by AudioController.index.collectAsState()
    // Null unless the controller has a track selected (index >= 0) and its book is this one, so a
    // different book's playback highlights no row here.
    val current = AudioController.current.takeIf { index >= 0 && AudioController.book?.id == bookId }
    // The playable chapters become the controller's playlist (whole book or by chapters, as the server says).
    fun play(a: BookAudioResp, ch: AudioChapter) {
        // The playlist holds only playable chapters, so positions count among them alone: for
        // chapters [locked A, B, C], tapping C gives open = [B, C] and index 1.
        val open = a.chapters.filter { it.playable == 1 }
        val meta = AudioController.BookMeta(a.book.id, a.book.title, a.book.cover)
        val tracks = open.map { AudioController.Track(it.id, it.order, it.title, it.mp3, a.book.id, a.book.title, a.book.slug,
            cover = a.book.cover, kind = it.kind, dur = it.dur) }
        // The response's isFull flag chooses between the controller's full-book playlist and its
        // per-chapter playlist.
        if (a.isFull) AudioController.setFullBookPlaylist(meta, tracks) else AudioController.setPlaylist(meta, tracks)
        // Both callers pass only a chapter with playable == 1, so it is always found in open.
        AudioController.playIndex(open.indexOf(ch))
        AudioService.start(ctx)
    }
    // The id check keeps this from pausing another book that was started after this panel opened.
    DisposableEffect(bookId) { onDispose { if (AudioController.book?.id == bookId) AudioController.pause() } }
    LaunchedEffect(bookId) {
        // Keyed on bookId, so a new book refetches. On success the response is stored and the
        // first playable chapter starts; on failure only the error text is set.
        runCatching { BookApi.bookAudio(bookId) }
            .onSuccess { a -> audio = a; a.chapters.firstOrNull { it.playable == 1 }?.let { play(a, it) } }
            .onFailure { fail = it.friendlyError() }
    }
    LaCard(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), title = "Аудио") {
        val a = audio
        // The branches are checked in order: an error first, then the spinner while audio is still
        // null, then the empty message.
        when {
            fail.isNotEmpty() -> Text(fail, color = muted, fontSize = 13.sp)
            a == null -> CircularProgressIndicator(Modifier.size(20.dp), color = brand, strokeWidth = 2.dp)
            a.chapters.isEmpty() -> Text("Озвучки пока нет", color = muted, fontSize = 13.sp)
            else -> a.chapters.forEach { ch ->
                val isCur = ch.id == current?.id
                Text(
                    (if (ch.playable != 1) "🔒 " else if (isCur) "▶ " else "") + ch.title,
                    color = if (isCur) brand else MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth()
                        .clickable { if (ch.playable == 1) play(a, ch) else onBuy(a.book.id) }.padding(vertical = 6.dp),
                )
            }
        }
        // The close link sits outside the when, so it shows in every state, including loading and
        // error.
        Text("Закрыть", color = accent, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onClose).padding(top = 8.dp))
    }
}
