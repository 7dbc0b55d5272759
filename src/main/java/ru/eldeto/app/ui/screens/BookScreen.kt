/*
 * Loads one book by slug and renders its full card: cover and metadata, read/buy/like actions,
 * links to the website, annotation, table of contents and reviews. BookScreen owns the fetch. It
 * keeps book, chapters and reviews in remembered state and passes them to BookBody only once
 * loading has finished without an error. BookBody keeps the like state locally per book id and
 * sends it to BookApi.bookLike inside a coroutine scope. Every navigation leaves through the
 * callbacks, so the screen never navigates by itself. Sign-in state is read from Session.token and
 * decides whether the like and review controls act or send the user to login.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.text.HtmlCompat
import coil3.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.BookFull
import ru.eldeto.app.data.Net
import ru.eldeto.app.data.ChapterRow
import ru.eldeto.app.data.Review
import ru.eldeto.app.ui.theme.gold

/** Полноценная карточка книги: обложка, рейтинг, аннотация, оглавление, «читать/купить», отзывы. */
@Composable
fun BookScreen(
    slug: String,
    onRead: (bookId: Int, chapterIdx: Int) -> Unit,
    onOpenAuthor: (userId: Int) -> Unit,
    onBuy: (bookId: Int) -> Unit,
    onOpenWeb: (title: String, url: String) -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit,
) {
    // Remembered only across recompositions, not keyed on slug. A new slug keeps the old values
    // until the effect below overwrites them.
    var book by remember { mutableStateOf<BookFull?>(null) }
    var chapters by remember { mutableStateOf<List<ChapterRow>>(emptyList()) }
    var reviews by remember { mutableStateOf<List<Review>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Retry counter. It has no meaning beyond being a key, and bumping it by any amount reruns the
    // fetch effect.
    var reload by remember { mutableStateOf(0) }

    // Reruns whenever slug changes or reload is bumped. Compose cancels a fetch still running when
    // its keys change.
    LaunchedEffect(slug, reload) {
        // Clears a previous error before fetching, so a retry shows the spinner instead of the old
        // message.
        loading = true; error = null
        runCatching {
            val r = BookApi.book(slug)
            // When the book is missing, this throws. runCatching then sends the failure to
            // onFailure, and its message becomes the error text shown.
            val b = r.book ?: error("Книга не найдена")
            // Unlike reviews, a failed chapters request fails the whole card, because it is not
            // wrapped in its own runCatching.
            val ch = BookApi.chapters(b.id).chapters
            // Отзывы необязательны: их ошибка не ломает карточку
            val rv = runCatching { BookApi.reviews(b.id).reviews }.getOrDefault(emptyList())
            // The three results are bundled so that state is written together, and only when every
            // required request succeeded.
            Triple(b, ch, rv)
        }.onSuccess { (b, ch, rv) ->
            book = b; chapters = ch; reviews = rv; loading = false
        }.onFailure { if (it is CancellationException) throw it; error = it.message ?: "Ошибка сети"; loading = false }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onBack) { Icon(Icons.Filled.ArrowBack, null, tint = MaterialTheme.colorScheme.onSurface) }
            Text("Книга", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        }
        when {
            // Order matters here. While loading, any stale error or book is hidden. When neither
            // loading nor error is set and book is still null, nothing is drawn below the top bar.
            loading -> CenterLoading()
            // Retry only bumps reload, which restarts the LaunchedEffect above.
            error != null -> ErrorView(error!!) { reload++ }
            // Here book is read as non-null because the branch checks it. The three lists come
            // from the same successful fetch.
            book != null -> BookBody(book!!, chapters, reviews,
                onRead, onOpenAuthor, onBuy, onOpenWeb, onLogin)
        }
    }
}

@Composable
private fun BookBody(
    b: BookFull,
    chapters: List<ChapterRow>,
    reviews: List<Review>,
    onRead: (Int, Int) -> Unit,
    onOpenAuthor: (Int) -> Unit,
    onBuy: (Int) -> Unit,
    onOpenWeb: (String, String) -> Unit,
    onLogin: () -> Unit,
) {
    // Start chapter for the read buttons. It is the idx of the first chapter in the list, or 1
    // when the list is empty. For example, chapters starting at idx 0 give 0, and no chapters give
    // 1.
    val firstIdx = chapters.firstOrNull()?.idx ?: 1
    val scope = rememberCoroutineScope()
    // Collected as state, so signing in or out recomposes the card and swaps the like and review
    // controls. A null token means signed out.
    val token by Session.token.collectAsState()
    // Keyed on b.id, so showing a different book resets the local like state to that book's server
    // flag. A liked value of 1 means liked.
    var liked by remember(b.id) { mutableStateOf(b.my.liked == 1) }
    // Falls back to votes_up when likes is not positive. For example, likes = 0 and votes_up = 7
    // shows 7.
    var likes by remember(b.id) { mutableStateOf(if (b.likes > 0) b.likes else b.votes_up) }
    // Disables the like button while a request is in flight, so taps cannot stack concurrent
    // bookLike calls.
    var busyLike by remember(b.id) { mutableStateOf(false) }
    // As in bookBody: a paid book is readable once the user has access to it.
    val paid = b.is_free != 1 && b.price > 0.0
    val accessible = !paid || b.my.has_access == 1

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 28.dp)) {
        // ── Шапка: обложка + метаданные ──
        item {
            Row(Modifier.fillMaxWidth().padding(14.dp)) {
                AsyncImage(
                    model = abs(b.cover),
                    contentDescription = b.title,
                    modifier = Modifier.size(118.dp, 168.dp).clip(RoundedCornerShape(9.dp)),
                    contentScale = ContentScale.Crop,
                )
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(b.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 20.sp,
                        fontWeight = FontWeight.Bold, lineHeight = 24.sp, maxLines = 4,
                        overflow = TextOverflow.Ellipsis)
                    Row(Modifier.padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Star, null, tint = gold, modifier = Modifier.size(15.dp))
                        Text(" ${b.rating} · ${b.views} просм.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    // Tapping the author name opens that author by id.
                    Text(b.author.name, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 6.dp).clickable { onOpenAuthor(b.author.id) })
                    Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The price badge appears only for paywalled books. The chapter count
                        // badge below is always shown, even when it is 0.
                        if (paid) DetailBadge(priceLabel(b.price, b.is_free), MaterialTheme.colorScheme.primary)
                        DetailBadge("${b.chapters_count} гл.", Color(0xFF6B7280))
                    }
                }
            }
        }

        // ── Действия: читать / купить ──
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // accessible is checked first, so a paywalled book the user can already read gets
                // "Read", not "Buy".
                when {
                    accessible -> Button(onClick = { onRead(b.id, firstIdx) },
                        modifier = Modifier.weight(1f)) {
                        Icon(Icons.Filled.AutoStories, null); Spacer(Modifier.size(6.dp)); Text("Читать")
                    }
                    paid -> Button(onClick = { onBuy(b.id) },
                        modifier = Modifier.weight(1f)) {
                        Text("Купить · ${priceLabel(b.price, b.is_free)}")
                    }
                    else -> Button(onClick = { onRead(b.id, firstIdx) },
                        modifier = Modifier.weight(1f)) { Text("Читать") }
                }
                // Shown only when the book reports chapters. It opens the reader at firstIdx, just
                // like the read button.
                if (b.chapters_count > 0) OutlinedButton(onClick = { onRead(b.id, firstIdx) }) {
                    Text("Содержание")
                }
                // ♥ — без входа ведёт на вход, иначе ставит лайк.
                if (token == null) {
                    // Signed-out users see the count but cannot like. Tapping goes to login.
                    OutlinedButton(onClick = onLogin) {
                        Text("♥ $likes", color = MaterialTheme.colorScheme.onSurface)
                    }
                } else {
                    OutlinedButton(
                        enabled = !busyLike,
                        onClick = {
                            busyLike = true
                            scope.launch {
                                // On failure, the previous liked and likes values stay as they
                                // were. No error is shown.
                                runCatching { BookApi.bookLike(b.id) }.onSuccess {
                                    // The server response replaces both values instead of flipping
                                    // them locally, so the count matches the server after each
                                    // toggle.
                                    liked = it.liked == 1; likes = it.likes
                                }
                                // Runs whether the request succeeded or failed, so the button is
                                // always enabled again.
                                busyLike = false
                            }
                        },
                    ) {
                        val ic = if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
                        val tint = if (liked) Color(0xFFE11D48) else MaterialTheme.colorScheme.onSurface
                        Icon(ic, null, tint = tint, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.size(4.dp))
                        Text("$likes")
                    }
                }
            }
            // Страница книги на сайте.
            FilledTonalButton(
                onClick = { onOpenWeb(b.title, BookApi.WEB + "/book/" + b.slug) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Icon(Icons.Filled.AutoStories, null); Spacer(Modifier.size(6.dp)); Text("Читать на сайте")
            }
            // Opens the same book page URL as the button above. Only the label differs.
            OutlinedButton(
                onClick = { onOpenWeb(b.title, BookApi.WEB + "/book/" + b.slug) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            ) {
                Text("🎧 Аудиокнига · на сайте")
            }
            Text(
                "Чтение, аудио, интерактивные фильмы и превью EPUB — на сайте.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            )
        }

        // ── Аннотация ──
        if (b.annotation_html.isNotBlank()) {
            // The annotation section is added only when the HTML is not blank. Its tags are
            // removed before display.
            item {
                Column(Modifier.padding(14.dp)) {
                    SectionTitle("Аннотация")
                    Text(stripTags(b.annotation_html), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }

        // ── Содержание ──
        item {
            // The count suffix appears only when chapters were loaded, so an empty list shows the
            // plain title.
            SectionTitle(if (chapters.isEmpty()) "Содержание" else "Содержание · ${chapters.size}",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
        }
        // Each row opens the reader at that chapter's own idx, not at firstIdx.
        items(chapters) { ch ->
            Row(
                Modifier.fillMaxWidth().clickable { onRead(b.id, ch.idx) }
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // A blank title falls back to the chapter number, so a chapter with idx 4 and
                    // no title reads "Глава 4".
                    Text(ch.title.ifBlank { "Глава ${ch.idx}" }, color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // A free chapter of a paid book is a demo.
                    if (paid && ch.is_free == 1) Text("Демо-глава", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp)
                }
                Icon(Icons.Filled.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        }

        // ── Отзывы + оставить ──
        item {
            // The header count comes from b.reviews_count, not from the loaded list. It can
            // therefore differ from the rows below, for example when the reviews request failed
            // and the list is empty.
            SectionTitle("Отзывы · ${b.reviews_count}",
                modifier = Modifier.padding(14.dp))
        }
        items(reviews) { r -> ReviewRow(r) }
        item {
            Column(Modifier.padding(14.dp)) {
                // An empty list also covers a failed reviews fetch, because that case falls back
                // to an empty list.
                if (reviews.isEmpty()) {
                    Text("Отзывов пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
                }
                // Reviews are written on the website. Signed-out users get a tappable prompt that
                // leads to login instead.
                if (token != null) {
                    OutlinedButton(onClick = { onOpenWeb(b.title, BookApi.WEB + "/book/" + b.slug) }) {
                        Icon(Icons.Filled.ChatBubbleOutline, null); Spacer(Modifier.size(6.dp))
                        Text("Написать отзыв · на сайте")
                    }
                } else {
                    Text("Войдите, чтобы оставить отзыв", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp, modifier = Modifier.clickable { onLogin() })
                }
            }
        }
    }
}

// ───────────────────────── мелкие блоки ─────────────────────────

@Composable
internal fun DetailBadge(text: String, color: Color) {
    // White bold label on a rounded pill. The badge colour is drawn at 92% alpha, so the
    // background shows through slightly.
    Text(
        text,
        modifier = Modifier.background(color = color.copy(alpha = .92f), shape = RoundedCornerShape(7.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)

/** "Бесплатно" for a free book, else its price in roubles: 149.0 → "149 ₽". */
internal fun priceLabel(price: Double, isFree: Int): String =
    if (isFree == 1 || price <= 0.0) "Бесплатно" else rub(Math.round(price * 100).toInt())

/** A site-relative URL (cover, avatar) made absolute against the server the app talks to. */
private fun abs(url: String): String =
    if (url.isEmpty() || url.startsWith("http")) url else Net.base + url.removePrefix("/")

private fun stripTags(html: String): String =
    HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()

/**
 * Shows one review: the author name, then one star per rating point, then the text capped at six
 * lines. It is public, so other screens can reuse it.
 */
@Composable
fun ReviewRow(r: Review) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(r.user.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp,
                fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            // The rating is clamped to 0..5 before drawing stars. A rating of 7 draws 5 stars, and
            // -1 draws none.
            repeat(r.rating.coerceIn(0, 5)) {
                Icon(Icons.Filled.Star, null, tint = gold, modifier = Modifier.size(13.dp))
            }
        }
        // Long reviews are cut at six lines. No overflow mode is set, so no ellipsis marks the
        // cut.
        Text(
            r.text, modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 6,
        )
    }
}
