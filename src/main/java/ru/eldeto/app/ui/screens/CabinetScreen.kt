/*
 * Shows the signed-in writer's own books with their status, chapter counts, price and sales, or a
 * login prompt, an error with retry, a spinner or an empty-state call to create a first book.
 * CabinetScreen reloads the list whenever the session token or a retry counter changes, then picks
 * exactly one of these states. MyBookRow formats a single book, StatusPill draws its coloured
 * labels and EmptyBox draws the message-plus-button fallback. Every navigation step is handed back
 * through the callbacks the caller passes in.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CancellationException
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

@Composable
fun CabinetScreen(onBack: () -> Unit, onOpenBook: (Int) -> Unit, onNewBook: () -> Unit, onLogin: () -> Unit, onImport: () -> Unit = {}) {
    val token by ru.eldeto.app.core.Session.token.collectAsState()
    // Null means the first load has not finished and shows the spinner; an empty list means the
    // load finished with no books.
    var books by remember { mutableStateOf<List<ru.eldeto.app.data.MyBook>?>(null) }
    var err by remember { mutableStateOf("") }
    // Retry counter: ErrorView increments it, and because it is a key of the effect below, that
    // reruns the fetch.
    var reload by remember { mutableStateOf(0) }
    // Restarts whenever token or reload changes; the run still in progress is cancelled first.
    LaunchedEffect(token, reload) {
        // With no token the list is set to empty rather than left null, though the when below
        // shows the login prompt first anyway.
        if (token.isNullOrEmpty()) { books = emptyList(); return@LaunchedEffect }
        // Clears an earlier error so a retry can fall through to the loading or list branch.
        err = ""
        // Cancellation is rethrown so that an effect cancelled by a token change is not shown as a
        // network error.
        try { books = ru.eldeto.app.data.BookApi.myBooks().items } catch (e: Throwable) { if (e is CancellationException) throw e; err = "Не удалось загрузить книги. Проверьте связь." }
    }
    Scaffold(
        floatingActionButton = {
            // Плавающая кнопка закреплена внизу, не уезжает со списком.
            if (!token.isNullOrEmpty()) ExtendedFloatingActionButton(
                onClick = onNewBook, icon = { Icon(Icons.Default.Add, null) }, text = { Text("Новая книга") },
                containerColor = brand, contentColor = Color.White)
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(bottom = pad.calculateBottomPadding())) {
            BrandHeader("Кабинет писателя", onBack)
            if (!token.isNullOrEmpty()) ImportBookEntry(onImport)
            // Branch order matters: the error is checked before the null list, so a failed first
            // load shows ErrorView instead of an endless spinner.
            when {
                token.isNullOrEmpty() -> EmptyBox("Войдите, чтобы писать книги", "Войти", onLogin)
                err.isNotEmpty() -> ErrorView(err) { reload++ }
                books == null -> CenterLoading()
                // The !! relies on the null branch above; a delegated var cannot be smart-cast.
                books!!.isEmpty() -> EmptyBox("У вас пока нет книг. Начните с первой!", "Создать книгу", onNewBook)
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 92.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Keys rows by book id so items keep their identity across reloads.
                    items(books!!, key = { it.id }) { mb ->
                        MyBookRow(mb) { onOpenBook(mb.id) }
                    }
                }
            }
        }
    }
}

@Composable
private fun MyBookRow(b: ru.eldeto.app.data.MyBook, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(0.5f)).clickable(onClick = onClick).padding(10.dp),
    ) {
        // Uses the full cover when the thumbnail is blank, at a 2:3 portrait ratio.
        Book3DCover(b.cover_thumb.ifBlank { b.cover }, b.title, Modifier.width(62.dp).aspectRatio(2f / 3f))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(b.title, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only status 1 counts as published; any other value is labelled a draft.
                StatusPill(if (b.status == 1) "Опубликована" else "Черновик", if (b.status == 1) brand else muted)
                if (b.chapters_sched > 0) StatusPill("${b.chapters_sched} в плане", accent)
                if (b.completed == 1) StatusPill("Завершена", muted)
            }
            Spacer(Modifier.height(6.dp))
            // The note appears only when counts differ, e.g. 10 chapters with 7 published gives
            // "Глав: 10 (опубликовано 7)".
            val pubNote = if (b.chapters_pub != b.chapters) " (опубликовано ${b.chapters_pub})" else ""
            // Zero or negative prices read as free; otherwise the price is truncated, so 149.9
            // shows as 149 ₽.
            val priceStr = if (b.price <= 0) "Бесплатно" else "${b.price.toInt()} ₽"
            val vs = if (b.views > 0) "  ·  ${b.views} просм." else ""
            Text("Глав: ${b.chapters}$pubNote  ·  $priceStr$vs", fontSize = 12.sp, color = muted)
            if (b.buys > 0) {
                Spacer(Modifier.height(4.dp))
                val n = b.buys
                // Russian plural for purchases: 1 and 21 take "покупка", 2–4 and 22 take
                // "покупки", and 5–20 take "покупок". For 12, n % 10 is 2, but n % 100 falls in
                // 12..14, so it becomes "покупок".
                val word = when {
                    n % 10 == 1 && n % 100 != 11 -> "покупка"
                    n % 10 in 2..4 && (n % 100 !in 12..14) -> "покупки"
                    else -> "покупок"
                }
                Text("${b.buys} $word  ·  заработано ${b.earned.toInt()} ₽", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = accent)
            }
        }
    }
}

@Composable
private fun StatusPill(text: String, color: Color) {
    // RoundedCornerShape(50) means 50 percent, which rounds both ends into a pill.
    Text(text, color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color).padding(horizontal = 8.dp, vertical = 3.dp))
}

@Composable
private fun EmptyBox(msg: String, btn: String, onClick: () -> Unit) {
    // Fills the space left under the header and centres a message above a clickable Text styled as
    // a button.
    Box(Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(msg, color = muted, fontSize = 14.sp); Spacer(Modifier.height(14.dp))
            Text(btn, color = Color.White, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(brand).clickable(onClick = onClick).padding(horizontal = 22.dp, vertical = 12.dp))
        }
    }
}
