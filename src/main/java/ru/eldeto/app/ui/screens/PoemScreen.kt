/*
 * Shows one poem: PoemScreen loads a PoemPage by key through BookApi.poemGet and switches between
 * a loading view, an error view with retry, and PoemBody. PoemBody lays out the poem as a
 * LazyColumn: header, text split into strophes or a purchase card, like control, note, audio
 * toggle, share link, related-poem lists and a sign-in prompt. Likes change locally first and roll
 * back if BookApi.setLike reports an error or throws. The Session token decides between the like
 * button and the guest view. fmtPoemDate and poemStrophes are plain helpers that turn raw server
 * strings into display form.
 */
package ru.eldeto.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.text.HtmlCompat
import kotlinx.coroutines.launch
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.PoemFull
import ru.eldeto.app.data.PoemPage
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.muted

/** Экран одного стихотворения. */
@Composable
fun PoemScreen(
    poemKey: String,
    onAuthor: (Int) -> Unit = {},
    onPoem: (String) -> Unit = {},
    onBuy: (Int) -> Unit = {},
    onAction: () -> Unit = {},
    onBack: () -> Unit = {},
) {
    // All four states are keyed by poemKey, so opening another poem starts from an empty,
    // not-loaded state instead of showing the previous page.
    var page by remember(poemKey) { mutableStateOf<PoemPage?>(null) }
    var loaded by remember(poemKey) { mutableStateOf(false) }
    var fail by remember(poemKey) { mutableStateOf<String?>(null) }
    // Only ever incremented; its new value is what restarts the effect below.
    var reloadKey by remember(poemKey) { mutableStateOf(0) }
    // Повторная загрузка — при смене reloadKey (кнопка «Повторить» в ErrorView).
    LaunchedEffect(poemKey, reloadKey) {
        // Resetting first makes a retry show the loading view again rather than the old error.
        loaded = false
        fail = null
        // An IllegalStateException with a message shows that message as is; any other failure, or
        // one with a null message, goes through friendlyError. Both branches set loaded so the
        // spinner always ends.
        runCatching { BookApi.poemGet(poemKey) }
            .onSuccess { page = it; loaded = true }
            .onFailure { fail = (it as? IllegalStateException)?.message ?: friendlyError(it) ; loaded = true }
    }
    Column(Modifier.fillMaxSize()) {
        BrandHeader("Стихотворение", onBack)
        // Branch order matters: loading wins, then an error, and the page is shown only once
        // loading finished without failure.
        when {
            !loaded -> CenterLoading()
            fail != null -> ErrorView(fail!!, onRetry = { reloadKey++ })
            page != null -> PoemBody(page!!, onAuthor, onPoem, onBuy, onAction)
        }
    }
}

@Composable
private fun PoemBody(
    page: PoemPage,
    onAuthor: (Int) -> Unit,
    onPoem: (String) -> Unit,
    onBuy: (Int) -> Unit,
    onAction: () -> Unit,
) {
    val poem = page.poem
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tap = rememberTapFeedback()
    // Лайкать может только вошедший пользователь.
    val token by Session.token.collectAsState()
    // Counts as signed in only for a non-null, non-empty token, so an empty string behaves like a
    // guest.
    val logged = !token.isNullOrEmpty()
    // These states are keyed by poem.id, so they re-seed from the server's liked flag (1 means
    // liked) and count when a different poem is shown, but survive recomposition of the same one.
    var likeBusy by remember(poem.id) { mutableStateOf(false) }
    var liked by remember(poem.id) { mutableStateOf(poem.liked == 1) }
    var likes by remember(poem.id) { mutableStateOf(poem.likes) }
    var playing by remember(poem.id) { mutableStateOf(false) }
    // Both player callbacks clear playing; the second also forwards its Int to onBuy, so a
    // purchase request from the player closes it first.
    if (playing) BookAudioPlayer(poem.id, { playing = false }, { playing = false; onBuy(it) })
    // Server strophes are used when present; otherwise they are parsed from bodyHtml(). Keys
    // include the raw HTML fields so the parse reruns when any of them changes.
    val strophes = remember(poem.id, poem.strophes, poem.text_html, poem.html) {
        poem.strophes.ifEmpty { poemStrophes(poem.bodyHtml()) }
    }
    // When the page URL is blank, a link is built from the slug; it is only used as the tail of
    // the shared text.
    val url = poem.url.ifBlank { "https://poems.example/stih.php?slug=${poem.slug}" }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 28.dp)) {
        item {
            // Заголовок, автор (если выбран), дата и отметки.
            Column(Modifier.padding(start = 18.dp, end = 18.dp, top = 18.dp)) {
                Text(poem.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                // An author id of 0 or less hides the name and its click handler, so onAuthor
                // never gets a non-positive id.
                if (poem.author.id > 0) {
                    Text(
                        poem.author.name, color = accent, fontSize = 13.5.sp,
                        modifier = Modifier.padding(top = 3.dp).clickable { tap(); onAuthor(poem.author.id) },
                    )
                }
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // An unparseable date comes back empty and is simply skipped.
                    val date = fmtPoemDate(poem.created)
                    if (date.isNotEmpty()) Text(date, color = muted, fontSize = 12.sp)
                    if (poem.has_audio == 1) Text("  🔊 аудио", color = muted, fontSize = 12.sp)
                    if (poem.cert == 1) Text("  ☑ AI подтв. автор.", color = muted, fontSize = 12.sp)
                    if (poem.ai_check == 1) Text("  ◆ AI генерация", color = muted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(12.dp))
            }
        }
        item {
            // Текст строфами; закрытое платное стихотворение — карточка покупки.
            if (strophes.isEmpty() && poem.price > 0) {
                PoemLockedCard(poem, onBuy)
            } else {
                Column(Modifier.padding(horizontal = 18.dp)) {
                    strophes.forEachIndexed { index, lines ->
                        Column(Modifier.padding(bottom = if (index == strophes.lastIndex) 0.dp else 12.dp)) {
                            lines.forEach {
                                Text(
                                    it,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 14.5.sp,
                                    lineHeight = 21.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
        item {
            // Кнопка лайка под текстом.
            Row(Modifier.padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                when {
                    logged -> PillButton(
                        text = (if (liked) "♥ " else "♡ ") + likes,
                        style = if (liked) PillStyle.FILLED else PillStyle.OUTLINE,
                        enabled = !likeBusy,
                    ) {
                        // Second guard besides enabled = !likeBusy, covering a tap that arrives
                        // before the disabled state recomposes.
                        if (likeBusy) return@PillButton
                        tap()
                        // сначала локально, затем сервер; при ошибке сервера/сети — откат.
                        val was = liked
                        // Example: liked false with 5 likes becomes liked true with 6 immediately;
                        // on error, liked returns to false and the same rule adds -1, giving 5
                        // again.
                        likeBusy = true
                        liked = !liked
                        likes += if (liked) 1 else -1
                        scope.launch {
                            // Reads liked after the toggle, so the request asks for the new state.
                            // A normal response yields its error field (null means success); a
                            // thrown exception yields its message or a fallback text, and any
                            // non-null value triggers the rollback.
                            val err = runCatching { BookApi.setLike(poem.id, if (liked) 1 else 0) }
                                .fold({ it.error }, { it.message ?: "Не удалось выполнить действие." })
                            if (err != null) {
                                liked = was
                                likes += if (liked) 1 else -1
                            }
                            // Cleared on both paths, so the button re-enables after success or
                            // rollback.
                            likeBusy = false
                        }
                    }
                    else -> {
                        // Guests see the count read-only plus a button that hands off to onAction
                        // instead of calling the server.
                        PoemStat(Icons.Filled.Favorite, likes)
                        Spacer(Modifier.width(10.dp))
                        PillButton("❤ Оценить") { tap(); onAction() }
                    }
                }
            }
        }
        if (poem.note.isNotBlank()) {
            item {
                Text(
                    poem.note, color = muted, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
                )
            }
        }
        // Озвучка стихотворения.
        if (poem.has_audio == 1) {
            item {
                Row(Modifier.padding(horizontal = 18.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only toggles playing; the player itself is composed near the top when the
                    // flag is true.
                    SmallPill(if (playing) "⏸ Слушаю…" else "▶ Слушать") { tap(); playing = !playing }
                }
            }
        }
        item {
            Text(
                "Поделиться",
                color = accent.copy(alpha = 0.8f), fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp).clickable {
                    // текст строфами и ссылка на страницу стихотворения
                    val text = strophes.joinToString("\n\n") { it.joinToString("\n") }
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "$text\n\n$url")
                    // A chooser with a null title lets the user pick the receiving app every time.
                    ctx.startActivity(Intent.createChooser(send, null))
                },
            )
        }
        // Both related lists are added only when non-empty, so no orphan heading appears.
        if (page.more.isNotEmpty()) {
            item {
                Column(Modifier.padding(horizontal = 18.dp, vertical = 7.dp)) {
                    Text("Ещё у автора", color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
                    page.more.forEach { link ->
                        Text(
                            link.title,
                            color = accent,
                            fontSize = 15.sp, lineHeight = 21.sp,
                            modifier = Modifier.fillMaxWidth().clickable { onPoem(link.slug.ifBlank { link.id.toString() }) }.padding(vertical = 7.dp),
                        )
                    }
                }
            }
        }
        if (page.also.isNotEmpty()) {
            item {
                Column(Modifier.padding(horizontal = 18.dp, vertical = 7.dp)) {
                    Text("См. также", color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
                    page.also.forEach { link ->
                        Text(
                            link.title,
                            color = accent,
                            fontSize = 15.sp, lineHeight = 21.sp,
                            modifier = Modifier.fillMaxWidth().clickable { onPoem(link.slug.ifBlank { link.id.toString() }) }.padding(vertical = 7.dp),
                        )
                    }
                }
            }
        }
        // The item is always added; for a signed-in user it composes nothing.
        item {
            // Гостю — приглашение войти.
            if (!logged) {
                Text(
                    "Войдите, чтобы оценить «${poem.title}»",
                    color = accent, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp).clickable { onAction() },
                )
            }
        }
    }
}

@Composable
internal fun PoemStat(icon: ImageVector, value: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(15.dp), tint = muted)
        Spacer(Modifier.width(5.dp))
        Text(value.toString(), color = muted, fontSize = 13.sp)
    }
}

@Composable
internal fun PoemLockedCard(p: PoemFull, onBuy: (Int) -> Unit) {
    val tap = rememberTapFeedback()
    // The first padding is the outer margin, then clip and background shape the tinted card, and
    // the second padding spaces content inside it.
    Column(
        Modifier.fillMaxWidth()
            .padding(18.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(accent.copy(alpha = 0.09f))
            .padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Lock, null, Modifier.size(26.dp), tint = accent)
        Spacer(Modifier.height(8.dp))
        Text(
            "Автор открывает это стихотворение только читателям, которые его купили.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp,
        )
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = { tap(); onBuy(p.id) },
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) {
            // toInt() drops any fractional part of the price before display.
            Text("Купить за ${p.price.toInt()} ₽", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Keeps only the text before the first space, then needs exactly three dash-separated parts and
 * reverses them, so "1-2-3 x" gives "3.2.1"; any other part count returns an empty string.
 */
internal fun fmtPoemDate(iso: String): String {
    // YYYY-MM-DD → DD.MM.YYYY (только дата, время отбрасываем)
    val parts = iso.trim().substringBefore(' ').split('-')
    if (parts.size != 3) return ""
    return "${parts[2]}.${parts[1]}.${parts[0]}"
}

/**
 * Turns poem HTML into strophes, each a list of non-empty trimmed lines; blank input gives an
 * empty list.
 */
internal fun poemStrophes(html: String): List<List<String>> {
    if (html.isBlank()) return emptyList()
    // Legacy mode turns br and paragraph tags into newlines. Non-breaking spaces become plain
    // spaces and every line-ending style becomes a single newline, so the split below sees one
    // form.
    val plain = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        .toString()
        .replace('\u00A0', ' ')
        .replace("\r\n", "\n")
        .replace('\r', '\n')
    // Two or more consecutive newlines end a strophe, so "a<br>b<br><br>c" gives [[a, b], [c]]. A
    // line holding only spaces does not split, because the newlines around it are not adjacent; it
    // is dropped by the trim and filter instead. Strophes left empty are removed.
    return plain
        .split(Regex("\n{2,}"))
        .map { strophe -> strophe.split("\n").map { it.trim() }.filter { it.isNotEmpty() } }
        .filter { it.isNotEmpty() }
}

private enum class PillStyle { FILLED, OUTLINE }

@Composable
private fun PillButton(text: String, style: PillStyle = PillStyle.OUTLINE, enabled: Boolean = true, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Text(
        text, color = if (style == PillStyle.FILLED) Color.White else accent, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(shape)
            .then(if (style == PillStyle.FILLED) Modifier.background(accent) else Modifier.border(1.dp, accent, shape))
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun SmallPill(text: String, onClick: () -> Unit) {
    Text(
        text, color = accent, fontSize = 12.5.sp,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(accent.copy(alpha = 0.12f))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
