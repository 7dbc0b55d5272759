/*
 * Shows an author's page in the radio section. It loads the author, books and audio chapters from
 * la_radio.php by id or login, then renders a banner, optional link and narrator blocks, actions,
 * stats and the chapter list. Following is applied to the screen at once, then sent to the server,
 * and rolled back with a message if the server refuses. Playing a chapter puts all of the author's
 * chapters into the AudioController queue and starts AudioService. While the radio queue plays,
 * each track's listen is reported at most once per visit, and the returned count is kept in a live
 * map for the chapter rows.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import ru.eldeto.app.audio.AudioController
import ru.eldeto.app.audio.AudioService
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.Net
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted
import java.net.URLEncoder

// ---------- Экран: СТРАНИЦА ИСПОЛНИТЕЛЯ В «ВОЛНЕ» ----------
// Герой-баннер с аватаром, именем и счётчиками, ссылки автора, кнопка
// «Нравится», блок «О себе», обложки книг и список глав.
// Данные: la_radio.php?action=artist&id=N (или &username=...).
//
// «Нравится» = подписка на автора (la_radio.php?action=artist_follow).
// Если сервер отказал, экран откатывает состояние и показывает его сообщение.
// Воспроизведение — через AudioController/AudioService.
// ----------

// Страница автора: по логину, если он задан, иначе по id.
private suspend fun raLoad(id: Int = 0, username: String = ""): RaResp {
    // A non-blank login takes priority over the id and is URL-encoded, so "ivan petrov" becomes
    // "username=ivan+petrov". A blank login falls back to the id, so the default sends "id=0".
    val q = if (username.isNotBlank()) "username=" + URLEncoder.encode(username, "UTF-8") else "id=$id"
    // raLoad catches nothing, so network and decoding errors reach the caller. RadioArtistScreen
    // and radioResolveArtistId each handle them in their own way.
    val s = Net.getString(Net.base + "la_radio.php?action=artist&" + q + radioTokenParam())
    return Net.json.decodeFromString(RaResp.serializer(), s)
}

/**
 * id автора по логину. 0 — автора не нашли или ошибка сети.
 */
suspend fun radioResolveArtistId(username: String): Int {
    // runCatching catches every Throwable, including coroutine cancellation. Cancellation is
    // rethrown here so that it is not turned into a plain null.
    val resp = runCatching { raLoad(username = username) }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    // A failed request, ok = false, or a missing author all give 0; cancellation is passed on.
    return if (resp?.ok == true) resp.author.id else 0
}

/**
 * Числовое поле ответа: принимает true/false, число или строку с числом.
 * Ключи перебираются по порядку, берётся первый разобранный.
 */
private fun raInt(o: JsonObject, vararg keys: String): Int? {
    // Keys are tried in the given order, and a key that is missing or holds an object or array is
    // skipped. For {"following":"1","state":0} with keys i_follow, following, state, the result is
    // 1 from "following".
    for (k in keys) {
        val p = o[k] as? JsonPrimitive ?: continue
        // Boolean values are checked first and map to 1 or 0, so a server that sends true/false
        // and one that sends 1/0 give the same result.
        p.booleanOrNull?.let { return if (it) 1 else 0 }
        // Values that fail every parse, such as "1.5" or "yes", fall through to the next key.
        p.intOrNull?.let { return it }
        p.content.toIntOrNull()?.let { return it }
    }
    // Null means no key gave a value. raFollow reads a missing ok as failure and leaves
    // following/followers null, which means "keep the local value".
    return null
}

/** Ответ подписки на автора с уточнёнными счётчиками с сервера. */
data class RaFollowAck(
    val ok: Boolean,
    val following: Int? = null,   // 0/1 — состояние подписки после действия
    val followers: Int? = null,   // счётчик подписчиков после действия
    val msg: String = ""
)

// Подписка на автора. Разбор идёт через JsonObject, а не через RaResp:
// состояние подписки ищется под несколькими именами поля
// (i_follow/following/followed/state).
private suspend fun raFollow(authorId: Int): RaFollowAck = runCatching {
    /**
     * The action goes in the POST form body, not in the query string as it does in raLoad.
     */
    val url = Net.base + "la_radio.php"
    val body = mapOf(
        "action" to "artist_follow",
        "author_id" to authorId.toString(),
        "access_token" to (Session.token.value ?: "")
    )
    /**
     * A body that is not a JSON object throws here. runCatching then turns it, like any network
     * error, into an ack with ok = false and friendlyError text.
     */
    val j = Net.json.parseToJsonElement(Net.postForm(url, body)).jsonObject
    /**
     * ok is true only when "ok" parses to 1, for example true, 1 or "1". An absent field counts as
     * a refusal.
     */
    RaFollowAck(
        ok = (raInt(j, "ok") ?: 0) == 1,
        following = raInt(j, "i_follow", "following", "followed", "state"),
        followers = raInt(j, "followers"),
        msg = (j["msg"] as? JsonPrimitive)?.content.orEmpty()
    )
}.getOrElse { RaFollowAck(false, msg = it.friendlyError()) }

/**
 * Plays the author's chapters from [idx]. An index outside the chapter list does nothing. A
 * chapter without audio only shows a note and leaves the current playback alone.
 */
fun startChapter(resp: RaResp, context: Context, note: MutableState<String>, a: RaAuthor, covers: Map<Int, String>, idx: Int) {
    // getOrNull turns a negative or too-large idx into null, and then nothing changes.
    val chapter = resp.chapters.getOrNull(idx)
    if (chapter == null) Unit
    else if (chapter.audio_url.isBlank()) {
        // Only the note changes; the current queue and playback are left untouched.
        note.value = "У этой главы пока нет звука"
    } else {
        // Весь список глав автора — очередью, старт с выбранной.
        val tracks = resp.chapters.map { ch ->
            AudioController.Track(
                ch.id, ch.order, ch.title, ch.audio_url,
                ch.book_id, ch.book_title, ch.book_slug,
                author = a.name,
                cover = covers[ch.book_id] ?: a.avatar,
                dur = ch.dur
            )
        }
        // The order matters. The queue is replaced first, so playIndex(idx) points into the new
        // list, and idx is still correct because tracks maps resp.chapters one to one. Chapters
        // with blank audio are queued too. A chapter whose book has no entry in covers uses the
        // author's avatar.
        AudioController.setRadioPlaylist(tracks)
        AudioController.playIndex(idx)
        AudioService.start(context)
        // Clears any earlier "no audio" or follow message once playback starts.
        note.value = ""
    }
}

/** «Нравится»: follows or unfollows the author; signed-out users are sent to login. */
fun like(
    loggedIn: Boolean, onLogin: () -> Unit, scope: CoroutineScope, following: MutableState<Boolean>,
    followers: MutableState<Int>, a: RaAuthor, note: MutableState<String>
) {
    // A signed-out tap only calls onLogin and changes no state.
    if (!loggedIn) onLogin()
    else {
        // The tap is shown at once: state flips before the request, and the saved value drives the
        // rollback.
        val was = following.value
        following.value = !was
        // coerceAtLeast(0) stops the counter from going negative. Unfollowing with 0 followers
        // leaves 0.
        followers.value = (followers.value + if (was) -1 else 1).coerceAtLeast(0)
        // The request runs in the screen's scope, so it is cancelled if the screen leaves
        // composition.
        scope.launch {
            val ack = raFollow(a.id)
            // On refusal, the rollback applies the opposite delta to the current counter. For
            // example, was = false and 10 followers goes to 11 on the tap, then back to 10.
            if (!ack.ok) {
                following.value = was
                followers.value =
                    (followers.value + if (was) 1 else -1).coerceAtLeast(0)
                note.value = ack.msg.ifBlank { "Не удалось сохранить подписку" }
            } else {
                // Server values replace the local guess only when they are present. A missing
                // field keeps the local value.
                ack.following?.let { following.value = it == 1 }
                ack.followers?.let { followers.value = it }
                // The message follows the final state, which can differ from the tap if the server
                // reports something else.
                note.value = if (following.value)
                    "Вы подписались на автора" else "Подписка отменена"
            }
        }
    }
}

@Composable
fun RadioArtistScreen(
    authorId: Int,
    onBack: () -> Unit,
    onOpenBook: (String) -> Unit,
    onOpenAuthor: (Int) -> Unit,
    onLogin: () -> Unit,              // незалогиненный тап по «Нравится» ведёт на вход
    onOpenLink: (String, String) -> Unit = { _, _ -> },
    onOpenChapters: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The state lives in remember, so it survives recomposition but not leaving the screen.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // The value itself is never read. Incrementing it from ErrorView restarts the loading effect.
    val retryKey = remember { mutableStateOf(0) }
    val data = remember { mutableStateOf<RaResp?>(null) }
    val following = remember { mutableStateOf(false) }
    val followers = remember { mutableStateOf(0) }
    val note = remember { mutableStateOf("") }

    // Live-счётчики прослушиваний на строках треков.
    // Шлём /play только когда трек реально играет.
    val playsLive = remember { mutableStateMapOf<Int, Int>() }
    // This is a plain set, not Compose state, so adding to it never triggers recomposition. It
    // only records which chapter ids were already reported during this visit.
    val counted = remember { mutableSetOf<Int>() }

    val token by Session.token.collectAsState()
    // A null or empty token counts as signed out.
    val loggedIn = !token.isNullOrEmpty()

    val playing by AudioController.playing.collectAsState()
    val index by AudioController.index.collectAsState()
    val sourceFlow by AudioController.sourceFlow.collectAsState()
    // Outside the radio queue there is no current track, and curTrackId becomes 0, which the play
    // counter treats as nothing playing.
    val curTrack = if (sourceFlow == AudioController.Source.RADIO)
        AudioController.playlist().getOrNull(index) else null
    val curTrackId = curTrack?.id ?: 0

    // token is a key, so logging in or out reloads the page and refreshes i_follow for the current
    // user.
    LaunchedEffect(authorId, retryKey.value, token) {
        loading.value = true; error.value = null
        try {
            val resp = raLoad(id = authorId)
            // On ok = false, earlier data is kept but hidden behind the error view.
            if (!resp.ok) { error.value = resp.msg.ifBlank { "Автор не найден" } }
            else {
                data.value = resp
                // Each successful load overwrites any local follow state with the server's values.
                following.value = resp.author.i_follow == 1
                followers.value = resp.author.followers
            }
        } catch (e: Throwable) { if (e is CancellationException) throw e; error.value = e.friendlyError() }
        loading.value = false
    }

    // Прослушивание засчитывается один раз на трек и только пока играет
    // радио-очередь. Ошибка запроса экран не ломает.
    LaunchedEffect(curTrackId, playing, sourceFlow) {
        // Counts only while radio is the source, playback is running and a real track id exists.
        if (sourceFlow != AudioController.Source.RADIO || !playing || curTrackId <= 0) return@LaunchedEffect
        // add returns false for an id already reported. The id is marked before the request, so a
        // failed request is not retried on this screen.
        if (!counted.add(curTrackId)) return@LaunchedEffect
        val ack = radioSendPlay(curTrackId)
        // The live count is stored under the chapter id, and rows can show it in place of the
        // loaded value.
        if (ack?.ok == true) playsLive[curTrackId] = ack.chapter_plays
    }


    Column(Modifier.fillMaxSize()) {
        BrandHeader("Исполнитель", onBack)
        val resp = data.value
        // Branch order matters: loading wins over error, and error wins over data, so old data
        // stays hidden during a reload or after a failure.
        when {
            loading.value -> CenterLoading()
            error.value != null -> ErrorView(error.value!!) { retryKey.value++ }
            resp != null -> {
                val a = resp.author
                // Maps book id to cover and is rebuilt only when a new response arrives. If book
                // ids repeat, the last cover is kept.
                val covers = remember(resp) { resp.books.associate { it.id to it.cover } }
                LazyColumn(Modifier.fillMaxSize()) {
                    // The banner gets the screen's followers state, not a.followers, so follow
                    // taps show immediately.
                    item { RaHero(a, followers.value) }
                    if (a.links.isNotEmpty()) {
                        item { with(AuthorLinksItem(a, onOpenLink)) { Content() } }
                    }
                    if (a.narrator.chapters > 0) {
                        item { with(NarratorItem(a, onOpenChapters)) { Content() } }
                    }
                    item { with(RadioArtistActions(resp, a, covers, context, loggedIn, onLogin, scope, note, following, followers)) { Content() } }
                    // The note row shows only while the text is non-blank. Starting a chapter or a
                    // new follow result replaces it.
                    if (note.value.isNotBlank()) item { with(RadioArtistNote(note)) { Content() } }
                    item { RadioArtistStats(a, followers)(this) }
                    if (a.about.isNotBlank()) item { RadioArtistAbout(a)(this) }
                    if (resp.books.isNotEmpty()) item { RadioArtistAudioItem(resp, onOpenBook) }
                    item { ChaptersHeader() }
                    if (resp.chapters.isEmpty()) item { EmptyChapters() }
                    // Each row gets the whole chapter list and its index, plus the current track
                    // id for highlighting.
                    itemsIndexed(resp.chapters) { idx, _ ->
                        with(RadioArtistItem(resp.chapters, curTrackId, resp, a, covers, context, note, playsLive)) { invoke(idx) }
                    }
                    item { MoreByAuthor(a, onOpenAuthor) }
                    item { RadioFooter() }
                }
            }
        }
    }
}

/**
 * Шапка страницы: баннер обложки с градиентным затемнением, поверх него
 * аватар-кружок, имя и счётчики подписчиков и прослушиваний.
 */
@Composable
internal fun RaHero(a: RaAuthor, followers: Int) {
    Box(Modifier.fillMaxWidth().height(190.dp), contentAlignment = Alignment.TopStart) {
        // Without a cover URL, a brand-to-accent gradient fills the banner instead.
        if (a.cover.isNotBlank()) {
            AsyncImage(
                model = a.cover, contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop
            )
        } else {
            Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(brand, accent))))
        }
        // Градиентное затемнение к низу — под аватар и имя поверх баннера.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(Color(0x22000000), Color(0xCC000000))
                )
            )
        )
        Row(
            Modifier.align(Alignment.BottomStart).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (a.avatar.isNotBlank()) {
                AsyncImage(
                    model = a.avatar, contentDescription = a.name,
                    modifier = Modifier.size(88.dp).clip(CircleShape)
                        .border(3.dp, Color.White, CircleShape),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop
                )
            } else {
                // Without an avatar, a translucent circle shows the name's first letter in
                // uppercase. An empty name shows an empty circle.
                Box(
                    Modifier.size(88.dp).clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.2f))
                        .border(3.dp, Color.White, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        a.name.take(1).uppercase(),
                        color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    "ИСПОЛНИТЕЛЬ", color = Color.White.copy(alpha = 0.7f),
                    fontSize = 10.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    a.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp)
                )
                // The counts are formatted with radioFmtCount, and plural picks the Russian word
                // form for each number.
                Text(
                    "${radioFmtCount(followers)} ${plural(
                        followers, "подписчик", "подписчика", "подписчиков"
                    )} · ${radioFmtCount(a.plays_total)} ${plural(
                        a.plays_total, "прослушивание", "прослушивания", "прослушиваний"
                    )}",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}

/**
 * Shows one statistic as a large number with a small muted label below it.
 */
@Composable
internal fun RaStat(n: String, label: String) {
    Column {
        Text(n, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onSurface)
        Text(label, fontSize = 11.sp, color = muted, modifier = Modifier.padding(top = 2.dp))
    }
}

@Composable
private fun ChaptersHeader() = LaListHeader("Аудиоглавы")

@Composable
private fun EmptyChapters() {
    Text("У автора пока нет глав со звуком", color = muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
}

/** Link to the author's own page with all their books. */
@Composable
private fun MoreByAuthor(a: RaAuthor, onOpenAuthor: (Int) -> Unit) {
    // clickable comes before padding, so the whole padded area responds to taps, not just the
    // text.
    Text("Все книги автора →", color = brand, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable { onOpenAuthor(a.id) }.padding(16.dp))
}
