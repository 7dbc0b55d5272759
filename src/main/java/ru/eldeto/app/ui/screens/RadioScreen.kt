/*
 * Compose radio screen that loads mood categories, listening stats and a track feed, then plays
 * that feed through the shared AudioController. RadioScreen owns all state as remembered holders
 * and hands them by reference to the top-level actions (radioLoadFeed, startAt, applyMood,
 * feedback), so a change made by any card recomposes the whole screen. The visible list and the
 * player queue are kept in step: startAt pushes the list into the player, and on entry an
 * already-playing radio queue replaces the list so the player's index points into it. Play counts,
 * likes and a chapters bottom sheet are layered on top of that shared list.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import ru.eldeto.app.audio.AudioController
import ru.eldeto.app.audio.AudioService
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.Net
import ru.eldeto.app.data.RadioCat
import ru.eldeto.app.data.RadioChaptersResp
import ru.eldeto.app.data.RadioFeedResp
import ru.eldeto.app.data.RadioTrack
import ru.eldeto.app.ui.theme.Accent
import ru.eldeto.app.ui.theme.Brand
import ru.eldeto.app.ui.theme.CardBg
import ru.eldeto.app.ui.theme.Muted
import kotlin.random.Random

/**
 * Entry composable; the callbacks are passed down to the playback card and chapter rows, and every
 * default does nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RadioScreen(
    onBookClick: (String) -> Unit = {},
    onOpenArtist: (Int) -> Unit = {},
    onGenreClick: (String) -> Unit = {},
    onOpenNarrator: (String) -> Unit = {}
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val token by Session.token.collectAsState()
    // True only for a non-null, non-empty token, and recomputed whenever Session.token emits.
    val isAuthed = !token.isNullOrEmpty()

    // Hides the whole list until the first LaunchedEffect finishes; every load inside it is
    // wrapped in runCatching, so it becomes false even when all requests fail.
    var loading by remember { mutableStateOf(true) }
    val msg = remember { mutableStateOf("") }
    val cats = remember { mutableStateOf<List<RadioCat>>(emptyList()) }
    // Selected category ids, kept at no more than three by take(3) here and by toggleCat.
    val chosen = remember { mutableStateListOf<Int>() }
    val tracks = remember { mutableStateOf<List<RadioTrack>>(emptyList()) }

    // Панель настроений открыта, пока из радио ничего не играет.
    val showMood = remember { mutableStateOf(true) }
    // Книга, чьё оглавление открыто в нижней шторке (0 = закрыто).
    val chaptersFor = remember { mutableStateOf(0) }
    val chaptersTitle = remember { mutableStateOf("") }
    val chaptersData = remember { mutableStateOf<RadioChaptersResp?>(null) }
    val narrowed = remember { mutableStateOf(false) }
    val personal = remember { mutableStateOf(false) }
    // nextInt's upper bound is exclusive, so the seed lies in 1000..89999 and is always positive,
    // which means radioFeedUrl always adds it.
    val seed = remember { mutableStateOf(Random.nextInt(1000, 90000)) }

    // Отметки книг: bookId -> оценка.
    val reactions = remember { mutableStateMapOf<Int, Int>() }
    // Число прослушиваний по главам: chapterId -> plays.
    val plays = remember { mutableStateMapOf<Int, Int>() }
    // Stays null if the stats request or its decoding fails, and then no stats row is shown.
    var counters by remember { mutableStateOf<RadioStats?>(null) }
    val playerState = AudioController.playing.collectAsState()
    val playing by playerState
    val playerIndex = AudioController.index.collectAsState()
    val curIdx by playerIndex
    val playerSource by AudioController.sourceFlow.collectAsState()
    val isRadio = playerSource == AudioController.Source.RADIO
    // getOrNull gives null when the player index is outside the list, e.g. index 5 with 3 tracks,
    // so the playback card shows the start state.
    val current = if (isRadio) tracks.value.getOrNull(curIdx) else null

    // Runs once per entry into composition, in order: categories, stats, feed, then reconciling
    // with a queue that is already playing.
    LaunchedEffect(Unit) {
        runCatching { BookApi.radioCats() }.onSuccess {
            cats.value = it.cats
            // Server-side selection replaces the local one only when it is non-empty; e.g.
            // [4,9,2,7] becomes [4,9,2].
            if (it.selected.isNotEmpty()) { chosen.clear(); chosen.addAll(it.selected.take(3)) }
        }
        counters = radioLoadStats()
        radioLoadFeed(chosen, seed.value, tracks, msg, narrowed, personal, reactions, plays)
        // Из радио уже что-то играет — прячем настройку.
        if (isRadio && AudioController.hasTracks()) {
            showMood.value = false
            // The list shows the queue that plays, so the player's index points into it; a track
            // that the fresh feed also holds keeps the feed's fuller entry.
            tracks.value = AudioController.playlist().map { t ->
                tracks.value.find { it.chapter_id == t.id } ?: RadioTrack(t.id, t.title, t.order, dur = t.dur, kind = t.kind,
                    book_id = t.bookId, book = t.bookTitle, slug = t.bookSlug, cover = t.cover, author = t.author, mp3 = t.url)
            }
        }
        loading = false
    }

    // Прослушивание главы радио засчитываем один раз.
    val countedPlays = remember { mutableSetOf<Int>() }
    // Restarts whenever radio playback starts or stops or the current chapter changes, so each new
    // chapter gets one attempt to be counted.
    LaunchedEffect(isRadio, playing, current?.chapter_id) {
        val ch = current?.chapter_id ?: 0
        if (!isRadio || !playing || ch <= 0) return@LaunchedEffect
        // countedPlays is a plain remembered set, so pausing and resuming the same chapter is not
        // counted again; the set is emptied only when the screen leaves composition.
        if (!countedPlays.add(ch)) return@LaunchedEffect   // уже считали это слушание
        // The chapter stays marked as counted even when the request fails, and the local count
        // changes only on an ok acknowledgement.
        radioSendPlay(ch)?.let { if (it.ok) plays[ch] = it.chapter_plays }
    }

    // Returning early from the composable skips both the list and the chapters sheet while
    // loading.
    if (loading) { CenterLoading(); return }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { RadioHeader() }
        // The stats item exists only for a loaded response whose ok flag is set.
        counters?.takeIf { it.ok }?.let { c -> item { RadioStatsRow(c) } }
        // The mood card appears only while showMood is true; startAt sets it to false.
        if (showMood.value) item {
            val mood = RadioCardContent(chosen, cats, scope, isAuthed, ctx, seed, tracks, showMood, msg, narrowed, personal, reactions, plays)
            Card(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), CardDefaults.cardColors(containerColor = CardBg)) { with(mood) { invoke() } }
        }
        item {
            val playback = RadioPlaybackCard(current, showMood, onBookClick, scope, onOpenArtist, onOpenNarrator, msg,
                isRadio, ctx, isAuthed, playerIndex, tracks, playerState, reactions, chaptersFor, chaptersTitle)
            Card(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), CardDefaults.cardColors(containerColor = CardBg)) { with(playback) { Content() } }
        }
        item { PersonalNote(personal.value) }
        if (narrowed.value) item { NarrowedNote() }
        val rows = RadioItemContent(tracks.value, isRadio, ctx, playerIndex, tracks, showMood, plays)
        // The item count is taken from the list at this composition; each row receives the item
        // scope and its index.
        items(tracks.value.size) { i -> rows(this, i) }
        // Shown beside the header and footer when the feed is empty or was replaced by an empty
        // queue.
        if (tracks.value.isEmpty()) item { EmptyText() }
        item { RadioFooter() }
    }

    // Нижняя шторка «Главы» — список всех глав выбранной книги.
    if (chaptersFor.value > 0) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Clearing the data first makes the loading text show for each newly opened book; a
        // failure is turned into a not-ok response, which shows the «no chapters» text instead of
        // loading forever.
        LaunchedEffect(chaptersFor.value) {
            chaptersData.value = null
            runCatching { BookApi.radioBookChapters(chaptersFor.value) }
                .onSuccess { chaptersData.value = it }
                .onFailure { chaptersData.value = RadioChaptersResp(ok = false, error = "net") }
        }
        ModalBottomSheet(
            onDismissRequest = { chaptersFor.value = 0; chaptersData.value = null },
            sheetState = sheetState,
            containerColor = CardBg
        ) {
            Column(Modifier.fillMaxWidth().padding(bottom = 22.dp)) {
                Text(
                    chaptersData.value?.book?.title?.ifBlank { chaptersTitle.value } ?: chaptersTitle.value,
                    Modifier.padding(start = 18.dp, end = 18.dp, bottom = 2.dp),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
                val data = chaptersData.value
                if (data == null) {
                    Text("Загружаем главы…", Modifier.padding(18.dp), color = Muted, fontSize = 13.sp)
                } else if (data.ok && data.chapters.isNotEmpty()) {
                    Text(
                        "${data.count} глав · ${data.total_dur_txt}",
                        Modifier.padding(start = 18.dp, bottom = 8.dp),
                        color = Muted, fontSize = 12.5.sp
                    )
                    // The fixed 420 dp height bounds the chapter list so it scrolls inside the
                    // sheet.
                    LazyColumn(Modifier.fillMaxWidth().height(420.dp)) {
                        itemsIndexed(data.chapters) { i, _ ->
                            RadioChapterItem(data.chapters, current, ctx, data, tracks, showMood, chaptersFor, chaptersData)(this, i)
                        }
                    }
                } else {
                    Text("Глав пока нет.", Modifier.padding(18.dp), color = Muted, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
private fun RadioHeader() {
    Text("Радио", fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

/**
 * Chips reflect membership in chosen; what toggling, applying or resetting does is left entirely
 * to the callbacks.
 */
@Composable
private fun MoodPicker(
    cats: List<RadioCat>,
    chosen: List<Int>,
    onToggle: (Int) -> Unit,
    onApply: () -> Unit,
    onReset: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            cats.forEach { c ->
                Text(
                    c.name,
                    Modifier.noRippleClick { onToggle(c.id) },
                    color = if (c.id in chosen) Accent else Muted,
                    fontSize = 14.sp
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Настроиться", Modifier.noRippleClick(onApply), color = Brand, fontWeight = FontWeight.Bold)
            Text("Любое", Modifier.noRippleClick(onReset), color = Muted)
        }
    }
}

/**
 * With no current track only the start button is drawn; the note line shows in both cases.
 */
@Composable
private fun Playback(
    current: RadioTrack?,
    playing: Boolean,
    mark: Int,
    note: String,
    onMood: () -> Unit,
    onStart: () -> Unit,
    onBook: (String) -> Unit,
    onArtist: (String) -> Unit,
    onChapters: (RadioTrack) -> Unit,
    onFeedback: (Int) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (current == null) {
            Text("▶", Modifier.noRippleClick(onStart), color = Brand, fontSize = 22.sp)
        } else {
            Text(
                current.book,
                Modifier.noRippleClick { onBook(current.slug) },
                fontSize = 17.sp, fontWeight = FontWeight.Bold,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            Text(current.author, Modifier.noRippleClick { onArtist(current.author) }, color = Muted, fontSize = 13.sp)
            Text(
                (if (playing) "❚❚ " else "▶ ") + current.chapter,
                Modifier.noRippleClick { onChapters(current) },
                fontSize = 14.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(
                    "♥",
                    Modifier.noRippleClick { onFeedback(if (mark == 1) 0 else 1) },
                    color = if (mark == 1) Accent else Muted
                )
                // The cross always sends -1, which feedback treats as «don't offer this book
                // again».
                Text("✕", Modifier.noRippleClick { onFeedback(-1) }, color = Muted)
                Text("☰", Modifier.noRippleClick(onMood), color = Muted)
            }
        }
        if (note.isNotBlank()) Text(note, color = Muted, fontSize = 12.5.sp)
    }
}

@Composable
private fun PersonalNote(personal: Boolean) {
    // Reports whether the last loaded feed was marked personal.
    Text(
        if (personal) "Эфир подобран под ваш вкус" else "Общий эфир",
        color = Muted, fontSize = 12.sp
    )
}

@Composable
private fun NarrowedNote() {
    // Shown only when the last loaded feed was marked narrowed.
    Text("Под выбранное мало озвучки — добавили похожее", color = Muted, fontSize = 12.sp)
}

@Composable
internal fun RadioFooter() { Spacer(Modifier.height(80.dp)) }

@Composable
private fun EmptyText() {
    Text("Под это настроение пока нет озвучки. Попробуйте другое направление.")
}

/**
 * Whole-row click starts playback; the current track's book title is drawn in the accent color.
 */
@Composable
private fun TrackRow(
    track: RadioTrack,
    isCurrent: Boolean,
    plays: Int,
    onPlay: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth().noRippleClick(onPlay),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                track.book,
                color = if (isCurrent) Accent else Color.Unspecified,
                fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(track.chapter, color = Muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The play count appears only when positive, in the short form of radioFmtCount.
        if (plays > 0) Text(radioFmtCount(plays), color = Muted, fontSize = 12.sp)
        Text(radioFmtDur(track.dur), color = Muted, fontSize = 12.sp)
    }
}

// ---- radio actions: the screen's state is handed in, so the cards and rows can run them too ----

suspend fun radioLoadFeed(
    chosen: List<Int>, seed: Int, tracks: MutableState<List<RadioTrack>>, msg: MutableState<String>,
    narrowed: MutableState<Boolean>, personal: MutableState<Boolean>,
    reactions: SnapshotStateMap<Int, Int>, plays: SnapshotStateMap<Int, Int>, onLoaded: (() -> Unit)? = null
) {
    // A network failure only sets msg from friendlyError; tracks, flags and onLoaded are left
    // untouched.
    runCatching { Net.getString(radioFeedUrl(chosen.toList(), seed)) }.onSuccess { body ->
        val feed = runCatching { Net.json.decodeFromString<RadioFeedResp>(body) }.getOrNull()
        // This return leaves radioLoadFeed entirely, so tracks stay as they were and onLoaded is
        // not called.
        if (feed == null) { msg.value = "Что-то пошло не так. Попробуйте ещё раз"; return }
        // personal is true only when the server sends exactly 1.
        tracks.value = feed.tracks; narrowed.value = feed.narrowed; personal.value = feed.personal == 1
        // Отмеченные книги и счётчики прослушиваний приходят вместе с фидом.
        feed.tracks.forEach { t -> if (t.liked == 1) reactions[t.book_id] = 1 }
        // The same body is decoded a second time as RadioPlaysFeed; if that fails the counts are
        // silently skipped, and only positive counts overwrite entries.
        runCatching { Net.json.decodeFromString<RadioPlaysFeed>(body) }.onSuccess { p ->
            p.tracks.forEach { t -> if (t.plays > 0) plays[t.chapter_id] = t.plays }
        }
        // An empty feed sets the same hint text that EmptyText shows; a non-empty one clears any
        // earlier message.
        msg.value = if (feed.tracks.isEmpty()) "Под это настроение пока нет озвучки. Попробуйте другое направление." else ""
        // Called only after a parsed response, so applyMood starts playback only when a feed
        // arrived.
        onLoaded?.invoke()
    }.onFailure { msg.value = friendlyError(it) }
}

/**
 * Arguments are positional, so their order has to match AudioController.Track's constructor.
 */
private fun toDock(list: List<RadioTrack>) =
    list.map { t -> AudioController.Track(t.chapter_id, t.order, t.chapter, t.mp3,
        t.book_id, t.book, t.slug, t.author,
        t.cover, t.kind, t.dur) }

/**
 * Replaces the player's whole queue with the current list each time, so list indices and player
 * indices stay the same.
 */
fun startAt(ctx: Context, tracks: MutableState<List<RadioTrack>>, showMood: MutableState<Boolean>, i: Int) {
    // An empty list starts nothing and leaves the mood panel open.
    if (tracks.value.isEmpty()) return
    AudioController.setRadioPlaylist(toDock(tracks.value))
    // The index is clamped: 10 with 4 tracks plays index 3, and -1 plays index 0.
    AudioController.playIndex(i.coerceIn(0, tracks.value.size - 1))
    AudioService.start(ctx)
    showMood.value = false
}

fun toggleCat(chosen: MutableList<Int>, id: Int) {
    // Works as a queue of three: [2,5,7] plus 9 drops the oldest and gives [5,7,9]; choosing 5
    // again removes it, giving [7,9].
    if (chosen.contains(id)) chosen.remove(id) else { if (chosen.size >= 3) chosen.removeAt(0); chosen.add(id) }
}

fun applyMood(
    chosen: MutableList<Int>, scope: CoroutineScope, isAuthed: Boolean, seed: MutableState<Int>, ctx: Context,
    tracks: MutableState<List<RadioTrack>>, showMood: MutableState<Boolean>, msg: MutableState<String>,
    narrowed: MutableState<Boolean>, personal: MutableState<Boolean>,
    reactions: SnapshotStateMap<Int, Int>, plays: SnapshotStateMap<Int, Int>, reset: Boolean
) {
    // A reset empties the selection before the request, so the feed URL gets no cats parameter.
    if (reset) chosen.clear()
    scope.launch {
        // Preferences are saved only for signed-in users, and a failure there does not stop the
        // feed load.
        if (isAuthed) runCatching { BookApi.radioPrefSet(chosen.toList()) }
        // A fresh seed makes each apply request a newly ordered feed.
        seed.value = Random.nextInt(1000, 90000)
        // Playback from the first track starts only through onLoaded, so a failed load leaves the
        // player unchanged.
        radioLoadFeed(chosen.toList(), seed.value, tracks, msg, narrowed, personal, reactions, plays) { startAt(ctx, tracks, showMood, 0) }
    }
}

/**
 * Updates the mark optimistically, then rolls it back if the server rejects it or the request
 * fails.
 */
fun feedback(
    current: RadioTrack?, isAuthed: Boolean, reactions: SnapshotStateMap<Int, Int>, scope: CoroutineScope,
    msg: MutableState<String>, tracks: MutableState<List<RadioTrack>>, curIdx: State<Int>, value: Int
) {
    val t = current ?: return
    // Guests get a sign-in hint and no mark is stored.
    if (!isAuthed) { msg.value = "Войдите, чтобы эфир подстраивался под ваш вкус"; return }
    // A book with no mark counts as 0, which is what a rollback restores.
    val was = reactions[t.book_id] ?: 0
    reactions[t.book_id] = value
    msg.value = when (value) {
        1 -> "Нравится — таких книг в эфире станет больше"
        -1 -> "Больше не предложу эту книгу"
        else -> "Отметка снята"
    }
    scope.launch {
        runCatching { BookApi.radioFeedback(t.book_id, value) }
            .onSuccess { r ->
                if (!r.ok) {
                    reactions[t.book_id] = was
                    msg.value = r.msg.ifBlank { "Не удалось сохранить отметку" }
                } else if (value == -1) {
                    // Dislike removes the book from the player queue as well as from the list.
                    AudioController.dropBook(t.book_id)
                    // Текущую главу оставляем, остальные главы этой книги убираем.
                    tracks.value = tracks.value.filterIndexed { i, x -> i == curIdx.value || x.book_id != t.book_id }
                    // Moves on from the kept chapter of the disliked book.
                    AudioController.next()
                }
            }
            .onFailure {
                reactions[t.book_id] = was
                msg.value = friendlyError(it)
            }
    }
}

fun openArtist(scope: CoroutineScope, msg: MutableState<String>, onOpenArtist: (Int) -> Unit, username: String) {
    // A blank author name fails at once without a network call.
    if (username.isBlank()) { msg.value = "У этого автора нет страницы исполнителя"; return }
    scope.launch {
        val id = radioResolveArtistId(username)
        // Only a positive id counts as resolved; zero or less shows an error text.
        if (id > 0) onOpenArtist(id) else msg.value = "Не удалось открыть страницу автора"
    }
}

// ---- data helpers ----

suspend fun radioLoadStats(): RadioStats? = runCatching {
    // The token is appended when present, and any request or decoding failure yields null.
    Net.json.decodeFromString<RadioStats>(Net.getString(Net.base + "la_radio.php?action=stats" + radioTokenParam()))
}.getOrNull()

/**
 * Gives an empty string when the token is null or empty, otherwise an &access_token parameter.
 */
fun radioTokenParam() = Session.token.value?.takeIf { it.isNotEmpty() }?.let { "&access_token=$it" } ?: ""

private fun radioFeedUrl(cats: List<Int>, seed: Int): String {
    val c = if (cats.isEmpty()) "" else "&cats=${cats.joinToString(",")}"
    val s = if (seed > 0) "&seed=$seed" else ""
    // For cats [3,8] and seed 4521 the result ends with «action=feed&limit=60&cats=3,8&seed=4521»
    // followed by any token parameter.
    return Net.base + "la_radio.php?action=feed&limit=60" + c + s + radioTokenParam()
}

suspend fun radioSendPlay(chapterId: Int): RadioPlayAck? = runCatching {
    Net.json.decodeFromString<RadioPlayAck>(
        Net.postForm(Net.base + "la_radio.php", mapOf(
            "action" to "play", "chapter_id" to chapterId.toString(), "access_token" to (Session.token.value ?: "")
        ))
    )
}.getOrNull()

/**
 * Truncates to one decimal with a comma: 1 234 567 → «1,2М», 15 980 → «15,9К», 999 → «999».
 */
fun radioFmtCount(n: Int) =
    if (n>=1_000_000) "${n/1_000_000},${(n%1_000_000)/100_000}М"
    else if (n>=1000) "${n/1000},${(n%1000)/100}К" else n.toString()
/**
 * Minutes don't roll over into hours: 125 → «2:05», 3725 → «62:05».
 */
fun radioFmtDur(sec: Int) = "${sec/60}:${ (sec%60).toString(). padStart(2,'0')}"

/**
 * composed gives each use its own remembered interaction source, and the null indication removes
 * the ripple.
 */
internal fun Modifier.noRippleClick(onClick: () -> Unit): Modifier = composed {
    val src = remember { MutableInteractionSource() }
    clickable(src, null, onClick = onClick)
}

@Composable
internal fun RadioStatsRow(s: RadioStats) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        RadioStatTile("${s.hours} ч", "часов звука")
        RadioStatTile(s.books.toString(), "книг озвучено")
        RadioStatTile(s.chapters.toString(), "глав")
        // The today tile appears only if chapters were added today; 135 minutes shows as «+2 ч»,
        // since whole hours are truncated.
        if (s.today.chapters > 0) RadioStatTile(
            if (s.today.minutes >= 60) "+${s.today.minutes/60} ч" else "+${s.today.minutes} мин",
            "сегодня · +${s.today.chapters} глав", Accent
        )
        // The queue tile appears only when the queue count is positive.
        if (s.queue > 0) RadioStatTile(s.queue.toString(), "в работе", Brand)
    }
}

@Composable
private fun RadioStatTile(value: String, label: String, tone: Color? = null) {
    Card(
        shape = RoundedCornerShape(13.dp),
        colors = CardDefaults.cardColors(containerColor = CardBg)
    ) {
        Column(Modifier.padding(12.dp)) {
            // A null tone falls back to Color.Unspecified, so the text keeps its default color.
            Text(value, color = tone ?: Color.Unspecified)
            Text(label)
        }
    }
}
