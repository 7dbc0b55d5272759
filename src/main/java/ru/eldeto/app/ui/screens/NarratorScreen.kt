/*
 * Shows one narrator's profile, books and recordings, and can start playback of those recordings.
 * nrLoad fetches and decodes the narrator, and NarratorScreen holds the result in Compose state:
 * loading, then either an error or a response. The response drives a header, a book list and a
 * chapter list. Tapping play or a chapter row calls startChapter, which loads every chapter into
 * AudioController, jumps to the chosen index and starts AudioService. Any blank-audio message goes
 * into the shared note state, which the header then shows.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import ru.eldeto.app.audio.AudioController
import ru.eldeto.app.audio.AudioService
import ru.eldeto.app.data.Net
import ru.eldeto.app.ui.theme.Brand
import ru.eldeto.app.ui.theme.OnBrand
import ru.eldeto.app.ui.theme.muted

/**
 * A non-blank username wins over id, so id is sent only when username is blank or empty. For
 * example, username "a b" becomes "username=a+b". Any exception from the request or from JSON
 * decoding reaches the caller, which catches it with runCatching.
 */
private suspend fun nrLoad(id: Int = 0, username: String = ""): NrResp {
    val who = when {
        username.isNotBlank() -> "username=" + URLEncoder.encode(username, "UTF-8")
        else -> "id=$id"
    }
    // The query is built from the action, then the chosen identifier, then whatever
    // radioTokenParam() returns, joined in that order.
    val raw = Net.getString(Net.base + "la_radio.php?action=narrator&" + who + radioTokenParam())
    return Net.json.decodeFromString(NrResp.serializer(), raw)
}

/** Ставит все записи чтеца в очередь и запускает запись с номером i. */
fun startChapter(r: NrResp, context: Context, note: MutableState<String>, person: NrPerson, covers: Map<Int, String>, i: Int) {
    // An index outside the chapter list returns silently, leaving both note and the player
    // unchanged.
    val track = r.chapters.getOrNull(i) ?: return
    // The check happens before the playlist is replaced, so a silent chapter never interrupts what
    // is already playing.
    if (track.audio_url.isBlank()) {
        note.value = "У этой записи пока нет звука"
        return
    }
    // The playlist keeps the chapter order, so playlist index i is chapter i. The cover comes from
    // the book map when the book id is known and falls back to the chapter's own cover otherwise.
    // The artist is always the narrator's name.
    val pl = r.chapters.map {
        AudioController.Track(it.id, it.order, it.title, it.audio_url, it.book_id, it.book_title, it.book_slug,
            person.name, covers[it.book_id] ?: it.cover, dur = it.dur)
    }
    // The playlist must be set before playIndex, so that i refers to the new list and not the
    // previous one.
    AudioController.setRadioPlaylist(pl)
    AudioController.playIndex(i)
    AudioService.start(context)
    // Clears any earlier "no sound" message once playback starts.
    note.value = ""
}

/**
 * Each of loading, error and resp is reset or set by the effect below. The when block shows only
 * one of them, checking them in that order.
 */
@Composable
fun NarratorScreen(
    username: String = "",
    narratorId: Int = 0,
    onBack: () -> Unit,
    onOpenBook: (String) -> Unit,
    onOpenWeb: (String, String) -> Unit
) {
    val context = LocalContext.current
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // This value exists only as an effect key: incrementing it from the error view re-runs the
    // load.
    var attempt by remember { mutableStateOf(0) }
    var resp by remember { mutableStateOf<NrResp?>(null) }
    // This is kept as a MutableState, not a delegate, so that startChapter can write into it from
    // outside the composable.
    val note = remember { mutableStateOf("") }

    // Any change to username, narratorId or attempt cancels the running load and starts a new one.
    LaunchedEffect(username, narratorId, attempt) {
        loading = true; error = null
        // A response with ok false is treated as an error, using the server message or a default
        // text. Every branch clears loading, so the screen never stays on the spinner.
        runCatching { nrLoad(id = narratorId, username = username) }
            .onSuccess { r -> if (r.ok) { resp = r; loading = false } else { error = r.msg.ifBlank { "Чтеца не нашли" }; loading = false } }
            .onFailure { error = it.friendlyError(); loading = false }
    }

    Column(Modifier.fillMaxSize()) {
        BrandHeader("Чтец", onBack)
        // Loading is checked first, so during a retry the spinner replaces the error view.
        when {
            loading -> CenterLoading()
            error != null -> ErrorView(error!!) { attempt++ }
            resp != null -> {
                val r = resp!!
                val person = r.narrator
                // The map is rebuilt only when the response object changes. If two books share an
                // id, associate keeps the last cover.
                val covers = remember(r) { r.books.associate { it.id to it.cover } }

                LazyColumn(Modifier.fillMaxSize()) {
                    // Шапка чтеца: круг с буквой, действия и счётчики.
                    item {
                        Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(Modifier.size(92.dp).clip(CircleShape).background(Brand), contentAlignment = Alignment.Center) {
                                // An empty name falls back to a fixed letter, so the circle is
                                // never blank.
                                Text((person.name.firstOrNull() ?: 'Ч').uppercase(), color = OnBrand, fontSize = 38.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(10.dp))
                            Text(person.name, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            // This count is the size of the returned book list, while the stats
                            // row below shows the server's person.books field.
                            if (r.books.isNotEmpty()) Text("${r.books.size} книг в каталоге", color = muted, fontSize = 13.sp)
                            Spacer(Modifier.height(12.dp))
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                                // The username is URI-encoded because it is placed in the URL
                                // path.
                                Button(onClick = { onOpenWeb(Net.base + "narrators/${Uri.encode(person.username)}", "Чтец ${person.name}") },
                                    shape = RoundedCornerShape(24.dp), contentPadding = PaddingValues(horizontal = 22.dp)) {
                                    Icon(Icons.Outlined.OpenInNew, contentDescription = null, modifier = Modifier.size(18.dp))
                                    Spacer(Modifier.width(6.dp)); Text("На сайте")
                                }
                                Spacer(Modifier.width(6.dp))
                                IconButton(onClick = { onOpenWeb(Net.base + "messages.php?action=compose&to=${Uri.encode(person.username)}", "Чтец ${person.name}") }) {
                                    Icon(Icons.Outlined.Email, contentDescription = "Написать чтецу")
                                }
                                // The button is shown only when there are chapters, and it always
                                // starts from index 0.
                                if (r.chapters.isNotEmpty()) {
                                    IconButton(onClick = StartChapterAction(0, r, context, note, person, covers)) {
                                        Icon(Icons.Outlined.PlayArrow, contentDescription = "Слушать")
                                    }
                                }
                            }
                            if (note.value.isNotBlank()) Text(note.value, color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                                NrStat("${person.followers}", "подписчиков")
                                Spacer(Modifier.width(20.dp)); NrStat("${person.chapters}", "глав прочитано")
                                Spacer(Modifier.width(20.dp)); NrStat("${person.books}", "книг")
                            }
                        }
                    }
                    // Exactly one of the empty placeholder or the books header is shown, depending
                    // on whether books exist.
                    if (r.books.isEmpty()) {
                        item { Text("Пока без книг в каталоге.", color = muted, modifier = Modifier.padding(12.dp)) }
                    }
                    // Книги ведут на страницу книги.
                    if (r.books.isNotEmpty()) {
                        item(content = NarratorBooksHeader(r))
                    }
                    // With no books this adds no rows.
                    items(r.books.size, itemContent = NarratorBookItem(r.books, onOpenBook))
                    // Его записи (можно сразу слушать).
                    if (r.chapters.isNotEmpty()) {
                        item(content = NarratorChaptersHeader(r))
                    }
                    // The whole row is clickable and starts playback at this chapter's own index,
                    // within the full chapter playlist.
                    itemsIndexed(r.chapters) { i, c ->
                        Row(Modifier.fillMaxWidth().clickable(onClick = StartChapterAction(i, r, context, note, person, covers))
                            .padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The row shows the chapter's own cover, whereas the playlist may use
                            // the book-map cover instead.
                            CoverImage(c.cover, c.book_title, Modifier.size(56.dp))
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(c.book_title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Text(c.title, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
                            }
                            Icon(Icons.Outlined.PlayArrow, contentDescription = "Слушать на месте", tint = Brand)
                        }
                        HorizontalDivider()
                    }
                    // The footer is always the last item, even when both lists are empty.
                    item { RadioFooter() }
                }
            }
        }
    }
}

/**
 * Stacks a bold value above a smaller muted label, for the counters in the header.
 */
@Composable
private fun NrStat(v: String, l: String) {
    Column { Text(v, fontSize = 18.sp, fontWeight = FontWeight.Bold); Text(l, color = muted, fontSize = 11.sp) }
}
