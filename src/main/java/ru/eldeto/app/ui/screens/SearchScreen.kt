/*
 * Searches books through BookApi and shows, under one query field, either a spinner, an error with
 * retry, a "nothing found" line or the list of books. The query is kept with rememberSaveable,
 * while result, loading and error use plain remember and start empty again when the screen is
 * recreated. The local search() is the only way a request starts: the keyboard's Search key, the
 * error view's retry and the first composition all call it. A tapped row passes the book's slug to
 * onBook.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.SearchResp
import ru.eldeto.app.ui.theme.muted

/** Search by title or author; a result opens the book. */
@Composable
fun SearchScreen(onBook: (String) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The query is the only state saved across recreation, so it is what the first-composition
    // search can reuse.
    var q by rememberSaveable { mutableStateOf("") }
    var result by remember { mutableStateOf<SearchResp?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A blank query returns before any state changes. An old result stays on screen until a later
    // success replaces it.
    fun search() {
        if (q.isBlank()) return
        loading = true; error = null
        scope.launch {
            // The query is trimmed, so "  poe " is sent as "poe". A failure stores friendlyError's
            // text and keeps the old result.
            runCatching { BookApi.search(q.trim()) }.onSuccess { result = it }.onFailure { error = it.friendlyError() }
            // Runs after either outcome, so the spinner always goes away.
            loading = false
        }
    }
    // Back from a book the field keeps its query but not the results: they are fetched again.
    LaunchedEffect(Unit) { if (result == null) search() }
    Column(Modifier.fillMaxSize()) {
        BrandHeader("Поиск", onBack)
        OutlinedTextField(
            q, { q = it }, Modifier.fillMaxWidth().padding(12.dp), singleLine = true,
            placeholder = { Text("Название или автор") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search() }),
        )
        // The order matters: loading hides everything, and an error is shown ahead of a stale
        // result left from an earlier search.
        when {
            loading -> CenterLoading()
            error != null -> ErrorView(error!!) { search() }
            // The message echoes the reply's q and uses the local query only when that q is blank.
            result?.books?.isEmpty() == true -> Text("По запросу «${result!!.q.ifBlank { q }}» ничего не найдено", color = muted, modifier = Modifier.padding(16.dp))
            result != null -> LazyColumn { items(result!!.books, key = { it.id }) { b -> BookRow(b) { onBook(b.slug) } } }
        }
    }
}
