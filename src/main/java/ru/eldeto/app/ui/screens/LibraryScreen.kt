package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.BookItem
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/** The signed-in reader's books; a guest is asked to log in. */
@Composable
fun LibraryScreen(onBook: (String) -> Unit, onLogin: () -> Unit, onBack: () -> Unit) {
    val token by Session.token.collectAsState()
    var books by remember { mutableStateOf<List<BookItem>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    LaunchedEffect(token, retry) {
        if (token.isNullOrEmpty()) return@LaunchedEffect
        books = null; error = null
        runCatching { BookApi.library() }.onSuccess { books = it.items }.onFailure { error = it.friendlyError() }
    }
    Column(Modifier.fillMaxSize()) {
        BrandHeader("Моя библиотека", onBack)
        when {
            token.isNullOrEmpty() -> Column(Modifier.padding(24.dp)) {
                Text("Войдите, чтобы видеть свою библиотеку", color = muted)
                Button(onClick = onLogin, colors = ButtonDefaults.buttonColors(containerColor = brand),
                    modifier = Modifier.padding(top = 12.dp)) { Text("Войти") }
            }
            error != null -> ErrorView(error!!) { retry++ }
            books == null -> CenterLoading()
            books!!.isEmpty() -> Text("Здесь появятся книги, которые вы читаете", color = muted, modifier = Modifier.padding(24.dp))
            else -> LazyColumn { items(books!!, key = { it.id }) { b -> BookRow(b) { onBook(b.slug) } } }
        }
    }
}
