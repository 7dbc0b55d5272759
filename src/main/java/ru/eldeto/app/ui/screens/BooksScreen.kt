/*
 * Shows the book catalog: a genre row, a sort row with a free-only toggle, then pages of books
 * fetched from BookApi.catalog. Genres load once on entry. The catalog effect reruns whenever
 * genre, sort, free, page or retry changes. Page 1 replaces the list and later pages are appended
 * to it. Every filter change goes through choose, which also resets page to 1. A footer item
 * shows, in priority order, loading, an error with retry, an empty message, or a button that loads
 * the next page.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.BookItem
import ru.eldeto.app.data.Genre
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

/**
 * The first value of each pair is the key stored in sort and sent to the API; the second is the
 * pill label.
 */
private val SORTS = listOf("hot" to "Популярные", "new" to "Новые", "rating" to "С высоким рейтингом")

/** The catalog tab: books by genre and sort, free ones only on request, page after page. */
@Composable
fun BooksScreen(onBook: (String) -> Unit, onSearch: () -> Unit) {
    // If the genres request fails, this stays empty and only the all-genres pill is shown.
    var genres by remember { mutableStateOf<List<Genre>>(emptyList()) }
    // An empty slug means all genres and is what marks the "Все жанры" pill as selected.
    var genre by rememberSaveable { mutableStateOf("") }
    var sort by rememberSaveable { mutableStateOf("hot") }
    var free by rememberSaveable { mutableStateOf(false) }
    var page by rememberSaveable { mutableIntStateOf(1) }
    // A snapshot list, so appending a page recomposes the LazyColumn.
    val books = remember { mutableStateListOf<BookItem>() }
    var hasMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only a key for the effect below; bumping it refetches the current page.
    var retry by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { runCatching { BookApi.genres() }.onSuccess { genres = it.genres } }
    // A new genre, sort or filter starts again from page 1, which replaces the list; a later page
    // is added to it.
    LaunchedEffect(genre, sort, free, page, retry) {
        // Clears the previous error so the footer shows the spinner during a retry.
        loading = true; error = null
        runCatching { BookApi.catalog(genre, sort, free, page) }
            .onSuccess { r -> if (page == 1) books.clear(); books += r.items; hasMore = r.has_more == 1 }
            .onFailure { error = it.friendlyError() }
        // Runs after success and failure alike, so the footer never stays on the spinner.
        loading = false
    }
    // Omitted arguments keep their current values. Resetting page makes the effect refetch from
    // page 1. For example, choosing the same genre while on page 3 reloads and replaces the list.
    // On page 1 with nothing changed, no key changes and nothing reloads.
    fun choose(g: String = genre, s: String = sort, f: Boolean = free) { genre = g; sort = s; free = f; page = 1 }

    Column(Modifier.fillMaxSize()) {
        Box(contentAlignment = Alignment.CenterEnd) {
            BrandHeader("Книги")
            IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, "Поиск", tint = Color.White) }
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
            item {
                LazyRow(contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(pillGap)) {
                    item { LaChoicePill("Все жанры", genre == "") { choose(g = "") } }
                    items(genres) { g -> LaChoicePill(g.name, genre == g.slug) { choose(g = g.slug) } }
                }
                LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(pillGap)) {
                    items(SORTS) { (key, label) -> LaChoicePill(label, sort == key, accent) { choose(s = key) } }
                    // Each tap flips the free filter and, through choose, restarts from page 1.
                    item { LaChoicePill("Бесплатные", free, gold) { choose(f = !free) } }
                }
            }
            // Rows are keyed by book id, so existing rows keep their identity when a page is
            // appended.
            items(books, key = { it.id }) { b -> BookRow(b) { onBook(b.slug) } }
            item {
                // While loading, the error and the more button are hidden. The more button appears
                // only when the list is non-empty and hasMore is set.
                when {
                    loading -> CenterLoading(Modifier.height(120.dp))
                    error != null -> Column(Modifier.height(200.dp)) { ErrorView(error!!) { retry++ } }
                    books.isEmpty() -> Text("Книг не нашлось", color = muted, modifier = Modifier.padding(24.dp))
                    // Bumping page triggers the effect, which appends the next page.
                    hasMore -> OutlinedButton(onClick = { page++ }, modifier = Modifier.fillMaxWidth().padding(16.dp)) { Text("Ещё книги") }
                }
            }
        }
    }
}

/** A book in a list: cover, title, author and price; a tap opens it. */
@Composable
fun BookRow(b: BookItem, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        // A 2:3 aspect ratio at 56dp wide gives an 84dp-tall cover.
        Book3DCover(b.cover, b.title, Modifier.width(56.dp).aspectRatio(2f / 3f))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(b.title, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurface)
            Text(b.author.name, color = muted, fontSize = 13.sp, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            // rub is given kopecks, the same unit priceLabel passes it after multiplying roubles
            // by 100. A price of zero or less counts as free even when is_free is not 1.
            if (b.is_free == 1 || b.price_kop <= 0) LaPill("бесплатно", gold) else LaPill(rub(b.price_kop), brand)
        }
    }
}
