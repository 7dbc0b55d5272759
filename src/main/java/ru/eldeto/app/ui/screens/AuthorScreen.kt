/*
 * The author reply is fetched in an effect keyed on authorId and a reload counter, and the retry
 * button bumps that counter. following and subscribers are copied out of the reply into their own
 * states, so authorFollowJob can change them, together with busy, without a refetch. The signed-in
 * token is collected as state to tell guests from signed-in users.
 */
package ru.eldeto.app.ui.screens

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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.AuthorResp
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.BookItem
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/** The author's page: who they are, follow / unfollow, their page on the site and their books. */
@Composable
fun AuthorScreen(
    authorId: Int,
    onBookClick: (slug: String) -> Unit,
    onWebPageRequest: (url: String, title: String) -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit,
) {
    // A null value with no error means the first load is still running.
    var data by remember { mutableStateOf<AuthorResp?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter is only ever incremented, and each change restarts the effect below.
    var reload by remember { mutableIntStateOf(0) }
    // These are passed to authorFollowJob as the same MutableState objects, so its writes show in
    // the button and in the count.
    val following = remember { mutableStateOf(false) }
    val subscribers = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val token by Session.token.collectAsState()

    // On retry the error clears first, while data keeps any earlier reply until the new one lands.
    LaunchedEffect(authorId, reload) {
        error = null
        runCatching { BookApi.author(authorId) }
            .onSuccess {
                // ok being false counts as not found; following is true only for the value 1.
                if (!it.ok) error = "Автор не найден"
                else { data = it; following.value = it.author.following == 1; subscribers.value = it.author.subscribers }
            }
            .onFailure { error = it.friendlyError() }
    }

    Column(Modifier.fillMaxSize()) {
        BrandHeader(data?.author?.name ?: "Автор", onBack)
        val d = data
        when {
            // error is a delegated var, so it cannot smart-cast and needs !!.
            error != null -> ErrorView(error!!) { reload++ }
            // d is a local copy, so the branches below can use it as non-null.
            d == null -> CenterLoading()
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                item {
                    val info = d.author
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CoverImage(info.avatar, info.name, Modifier.size(72.dp))
                            Column(Modifier.padding(start = 14.dp)) {
                                // Only verified == 1 adds the check mark.
                                Text(info.name + if (info.verified == 1) " ✓" else "", fontSize = 19.sp,
                                    fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                                // This reads the state rather than info.subscribers, so a follow
                                // change updates the count without a reload.
                                Text("${subscribers.value} " + plural(subscribers.value, "подписчик", "подписчика", "подписчиков"),
                                    color = muted, fontSize = 13.sp)
                            }
                        }
                        if (info.about.isNotBlank()) Text(info.about, color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
                        Spacer(Modifier.height(12.dp))
                        Row {
                            // A guest is sent to login; busy blocks a second tap until the answer comes.
                            Button(
                                onClick = {
                                    if (token.isNullOrEmpty()) onLogin()
                                    else if (!busy.value) {
                                        // busy is set before launching, so a second tap in the
                                        // same frame is already blocked.
                                        busy.value = true
                                        // The job runs in the screen's scope and is cancelled if
                                        // the screen leaves composition.
                                        scope.launch { authorFollowJob(info, following, subscribers, busy) }
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = if (following.value) muted else brand),
                            ) { Text(if (following.value) "Вы подписаны" else "Подписаться") }
                            Spacer(Modifier.width(10.dp))
                            // The site page opens with the author's name as its title.
                            OutlinedButton(onClick = { onWebPageRequest(info.url, info.name) }) { Text("Страница на сайте") }
                        }
                    }
                }
                item { LaListHeader("Книги · ${d.books.size}") }
                // Books are keyed by id, and LazyColumn requires those keys to be unique.
                items(d.books, key = { it.id }) { b -> AuthorBookRow(b) { onBookClick(b.slug) } }
            }
        }
    }
}

/**
 * One book line, where the whole row is the click target.
 */
@Composable
private fun AuthorBookRow(b: BookItem, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        CoverImage(b.cover, b.title, Modifier.size(52.dp, 76.dp))
        Column(Modifier.padding(start = 12.dp)) {
            Text(b.title, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
            // priceLabel gets both price and is_free to build the price text.
            Text("★ ${b.rating} · ${priceLabel(b.price, b.is_free)}", color = muted, fontSize = 12.sp)
        }
    }
}
