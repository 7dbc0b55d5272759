/*
 * Shows the poems section: categories with counts are fetched once, then poems for the chosen
 * category and sort are listed and loaded page by page as the user scrolls. All state lives in
 * remembered Compose state inside PoemsScreen. The reset effect and the paging effect both call
 * the local loadPage, which reads cat, sort and page when it is called. Changing category or sort
 * restarts the reset load and sets loading, and this keeps the paging effect idle until the first
 * page arrives. PoemCard draws each list entry, and PoemNum draws its counters.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.PoemCat
import ru.eldeto.app.data.PoemItem
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

// Режимы сортировки: ключ для API и подпись на плашке.
private val POEM_SORTS = listOf(
    "new" to "Новые",
    "rating" to "По рейтингу",
    "views" to "Читают",
    "audio" to "Озвученные"
)

// Короткое название категории для плитки: без приписки в скобках,
// слишком длинное обрезается с многоточием.
internal fun poemCatLabel(name: String): String {
    // The bracketed suffix is cut first, so "Лирика (классика)" becomes "Лирика". Only names
    // longer than 26 characters are shortened, to 24 characters plus "…", so a 30-character name
    // becomes at most 25 characters.
    val s = name.substringBefore(" (").trim()
    return if (s.length > 26) s.take(24).trimEnd() + "…" else s
}

// Экран «Стихи»: общий заголовок приложения, кнопка публикации, строка
// категорий (LazyRow), сортировка и список с постраничной подгрузкой.
@Composable
fun PoemsScreen(
    onOpenPoem: (String) -> Unit,
    onOpenAuthor: (Int) -> Unit = {},
    onBrandAction: () -> Unit = {},
    onPublish: () -> Unit = {}
) {
    // cats and totalAll stay empty and zero unless the category request succeeds with ok, so the
    // category row may show only the "Все · 0" pill.
    var cats by remember { mutableStateOf<List<PoemCat>>(emptyList()) }
    var totalAll by remember { mutableStateOf(0) }
    // An empty string means no category filter (the "Все" pill). Otherwise this holds the selected
    // category id as text, which is passed straight to poemsList.
    var cat by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf("new") }
    val poems = remember { mutableStateListOf<PoemItem>() }
    var total by remember { mutableStateOf(0) }
    // Holds the page number the server last returned, not the one requested, so the next append
    // asks for the page after it.
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    // Starts true so the first frame shows the spinner and not the empty-state box before the
    // reset effect has run.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Категории/счётчики.
    LaunchedEffect(Unit) {
        // A failed request, or a reply without ok, is ignored here; only poemsList failures set
        // msg.
        runCatching { BookApi.poemCats() }.onSuccess {
            if (it.ok) { cats = it.cats; totalAll = it.total }
        }
    }

    // With reset it asks for page 1 and replaces the list; otherwise it asks for page + 1 and
    // appends. A reply without ok only sets msg: the list, total, page and hasMore keep their old
    // values.
    suspend fun loadPage(reset: Boolean) {
        val next = if (reset) 1 else page + 1
        runCatching { BookApi.poemsList(cat, sort, next) }.onSuccess {
            if (!it.ok) {
                msg = "Не удалось загрузить стихи"
                return@onSuccess
            }
            // The clear comes before the filter, so on a reset the filter compares against an
            // empty list and keeps every item.
            if (reset) poems.clear()
            // A poem published since the last page shifts the offsets, so one already listed can
            // come again; it is left out.
            poems.addAll(it.items.filter { n -> poems.none { p -> p.id == n.id } })
            total = it.total
            // Taking the page from the reply keeps paging in step with the server even if it
            // answered a different page than asked.
            page = it.page
            hasMore = it.has_more == 1
            // The empty-state text is set only when the list is still empty after this load, and
            // it is cleared as soon as any poem is present.
            msg = if (poems.isEmpty()) {
                if (sort == "audio") "Озвученных стихов тут пока нет. Загляните во вкладку «Новые»."
                else "Здесь пока пусто. Стихи — самый молодой раздел площадки: " +
                    "опубликуйте своё, и оно будет первым."
            } else ""
        }.onFailure { if (it is CancellationException) throw it; msg = it.friendlyError() }
    }

    // (Пере)загрузка при смене категории/сортировки.
    LaunchedEffect(cat, sort) {
        // A new cat or sort cancels the previous run before loading = false is reached. The new
        // run sets loading again, so the flag is not left stuck at false mid-load.
        loading = true
        loadPage(true)
        loading = false
    }

    // Прокрутка вниз — подгружаем следующую страницу.
    val nearEnd by remember {
        derivedStateOf {
            // Indices count the "Стихов" header as item 0, so poem i sits at index i + 1. Example:
            // with 20 poems, a last visible index of 17 gives 17 >= 17, true. With nothing laid
            // out, the index falls back to 0, which is true only when there are at most 3 poems.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= poems.size - 3
        }
    }
    // poems.size is a key so the effect runs again after each page (loadingMore is none: setting it
    // would cancel the load in flight). If the end is still in view and hasMore is set, the next
    // page loads with no further scroll. The checks on loadingMore and loading keep paging from
    // overlapping a reset load. The effect acts on the flag it was keyed with: the live one may
    // already be newer, and the run that read it would be cancelled by the next composition.
    val atEnd = nearEnd
    LaunchedEffect(atEnd, hasMore, poems.size, loading) {
        // loadingMore is read here but is not a key, so only changes to atEnd, hasMore, the list
        // size or loading start a new check.
        if (atEnd && hasMore && !loadingMore && !loading) {
            loadingMore = true
            // finally: a run cancelled mid-load (its keys changed) must not leave paging blocked.
            try { loadPage(false) } finally { loadingMore = false }
        }
    }

    Column(Modifier.fillMaxSize()) {
        BrandHeader("Стихи", onBrandAction)
        // Кнопка публикации своих стихов.
        Row(
            Modifier.fillMaxWidth().padding(start = 14.dp, top = 10.dp, end = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                Modifier.clip(RoundedCornerShape(22.dp)).background(brand)
                    .clickable { onPublish() }.padding(horizontal = 16.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Опубликовать своё", color = Color.White, fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Text("бесплатно, минута", color = muted, fontSize = 12.sp)
        }
        // Категории: первая плитка — все стихи, дальше по категориям.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(pillGap)
        ) {
            item {
                // Tapping this pill clears cat, which re-keys the reset effect and reloads from
                // page 1.
                LaChoicePill("Все · $totalAll", cat == "", brand) { cat = "" }
            }
            items(cats, key = { it.id }) { c ->
                LaChoicePill(poemCatLabel(c.name), cat == c.id.toString(), brand) { cat = c.id.toString() }
            }
        }

        // Сортировка.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(start = 14.dp, end = 14.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(pillGap),
            verticalAlignment = Alignment.Top
        ) {
            // Tapping the sort that is already selected sets the same value; the effect keys stay
            // the same, so nothing reloads.
            POEM_SORTS.forEach { (key, lbl) ->
                LaChoicePill(lbl, sort == key, accent) { sort = key }
            }
        }

        // Список стихов.
        when {
            // During a reset the old poems stay in the list until the reply arrives, but the
            // spinner hides them.
            loading -> CenterLoading()
            // msg can also hold an error text here, since a failed first load leaves the list
            // empty.
            poems.isEmpty() -> Box(
                Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center
            ) { Text(msg, color = muted, fontSize = 14.sp) }
            else -> LazyColumn(
                Modifier.fillMaxSize(), state = listState,
                contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The header is item 0, which is why the nearEnd check above is offset by one.
                item { Text("Стихов: $total", color = muted, fontSize = 12.sp) }
                // Keys must be unique across all loaded pages: loadPage leaves out a poem that a
                // later page repeats, since LazyColumn rejects a duplicate key.
                items(poems, key = { it.id }) { pm ->
                    PoemCard(pm, { onOpenPoem(pm.id.toString()) }, { onOpenAuthor(pm.author.id) })
                }
                // This spinner sits after the last poem only while a next page is being appended.
                if (loadingMore) {
                    item {
                        CenterLoading()
                    }
                }
            }
        }
    }
}

@Composable
internal fun PoemCard(item: PoemItem, onOpen: () -> Unit, onAuthor: () -> Unit) {
    // Every tap target on the card runs this feedback before its own callback.
    val tapFeedback = rememberTapFeedback()
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surface)
            .clickable { tapFeedback(); onOpen() }.padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        // Заглавие и фрагмент, обложка справа.
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                // A blank title is shown as "Без названия", cut to two lines.
                Text(
                    item.title.ifBlank { "Без названия" }, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis
                )
                // The excerpt lines are joined one per line and capped at four, with an ellipsis
                // if longer.
                if (item.lines.isNotEmpty()) {
                    Spacer(Modifier.height(7.dp))
                    Text(
                        item.lines.joinToString("\n"), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp, lineHeight = 21.sp, maxLines = 4,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The cover and its spacer appear only when a thumbnail address is given, so the text
            // column takes the full width otherwise.
            if (item.cover_thumb.isNotEmpty()) {
                Spacer(Modifier.width(12.dp))
                AsyncImage(
                    model = item.cover_thumb, contentDescription = item.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(54.dp, 76.dp).clip(RoundedCornerShape(8.dp))
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Автор и бейджи: аватарка 24dp, отметка проверки, озвучка, цена.
        Row(verticalAlignment = Alignment.CenterVertically) {
            val a = item.author
            // Without an avatar, a tinted circle shows the name's first letter in upper case; an
            // empty name leaves the circle blank.
            if (a.avatar.isNotEmpty()) {
                AsyncImage(
                    model = a.avatar, contentDescription = a.name, contentScale = ContentScale.Crop,
                    modifier = Modifier.size(24.dp).clip(CircleShape).clickable { tapFeedback(); onAuthor() }
                )
            } else {
                Box(
                    Modifier.size(24.dp).clip(CircleShape).background(brand.copy(alpha = 0.15f))
                        .clickable { tapFeedback(); onAuthor() }, contentAlignment = Alignment.Center
                ) {
                    Text(
                        a.name.take(1).uppercase(), color = brand, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.width(7.dp))
            // weight with fill = false lets a long name shrink and ellipsize without taking space
            // it does not need. The Spacer weight below then pushes the badges to the right edge.
            Text(
                a.name.ifBlank { "Автор" }, color = muted, fontSize = 12.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false).clickable { tapFeedback(); onAuthor() }
            )
            if (a.verified == 1) {
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Filled.Verified, null, Modifier.size(12.dp), tint = brand)
            }
            Spacer(Modifier.weight(1f))
            // Audio and price badges are decided by the flags equalling 1; any other value counts
            // as not set.
            if (item.has_audio == 1) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Headphones, null, Modifier.size(13.dp), tint = accent)
                    Spacer(Modifier.width(3.dp))
                    LaPill("озвучено", accent)
                }
                Spacer(Modifier.width(6.dp))
            }
            // A free poem shows the gold badge; otherwise the price is shown converted with toInt
            // and a ruble sign.
            if (item.is_free == 1) LaPill("бесплатно", gold)
            else LaPill("${item.price.toInt()} ₽", brand)
        }
        Spacer(Modifier.height(8.dp))
        // Счётчики: лайки, просмотры, комментарии.
        Row(verticalAlignment = Alignment.CenterVertically) {
            PoemNum(Icons.Filled.FavoriteBorder, item.votes_up)
            Spacer(Modifier.width(13.dp))
            PoemNum(Icons.Filled.Visibility, item.views)
            // Likes and views always show, zero included, while the comment counter appears only
            // when above zero.
            if (item.comments > 0) {
                Spacer(Modifier.width(13.dp)); PoemNum(Icons.Filled.ChatBubbleOutline, item.comments)
            }
        }
    }
}

/**
 * Draws one counter as a 13dp muted icon followed by the number as plain text.
 */
@Composable
fun PoemNum(icon: ImageVector, n: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(13.dp), tint = muted)
        Spacer(Modifier.width(4.dp)); Text("$n", color = muted, fontSize = 12.sp)
    }
}
