/*
 * Shows one contest: it loads the contest by id, then renders a header and a grid with a hero
 * card, optional rules, an entry count and one card per entry, and it lets the user vote on
 * entries or submit one of their own books. ContestScreen holds the loaded data and a tick
 * counter, and every reload (retry, or a successful submission) works by incrementing tick, which
 * restarts the load effect. Voting updates only the per-card state, using the server's reply.
 * Submitting goes through a dialog that closes and bumps tick on success. Server dates are
 * reformatted by fmtCDate for display.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

@Composable
fun ContestScreen(
    contestId: Int,
    onOpenBook: (String) -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit,
) {
    // Stays null until the first successful load and is never cleared afterwards, so a failed
    // reload keeps the old contest in memory while the error view is shown.
    var data by remember { mutableStateOf<ru.eldeto.app.data.ContestFull?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Has no meaning of its own and only serves as an effect key: any increment reruns the load
    // below.
    var tick by remember { mutableIntStateOf(0) }
    var enterOpen by remember { mutableStateOf(false) }

    // Keyed on contestId and tick, so changing either cancels the running load and starts a new
    // one. Setting loading to true swaps the whole body for the spinner during every reload.
    LaunchedEffect(contestId, tick) {
        loading = true; error = null
        try {
            val r = BookApi.contestGet(contestId)
            // A failed reply with a blank message falls back to a generic error text, so the error
            // branch always has something to show.
            if (r.ok) data = r.contest else error = r.e.ifBlank { "Ошибка" }
        } catch (e: Throwable) { error = e.friendlyError() }
        loading = false
    }

    Column(Modifier.fillMaxSize()) {
        BrandHeader("Конкурс", onBack)
        // Branch order matters: loading wins over error, and error wins over data. When none match
        // (not loading, no error, no data), nothing is drawn below the header.
        when {
            loading -> CenterLoading()
            error != null -> ErrorView(error!!, onRetry = { tick++ })
            data != null -> ContestBody(
                full = data!!,
                onOpenBook = onOpenBook,
                onLogin = onLogin,
                onEnterClick = { enterOpen = true },
                onRefresh = { tick++ }
            )
        }
    }

    // Drawn outside the Column so it overlays the screen. Because data is not cleared during a
    // reload, the dialog can stay open while the contest refreshes.
    if (enterOpen && data != null) {
        EnterContestDialog(
            full = data!!,
            onDismiss = { enterOpen = false },
            onDone = { enterOpen = false; tick++ }
        )
    }
}

@Composable
private fun ContestBody(
    full: ru.eldeto.app.data.ContestFull,
    onOpenBook: (String) -> Unit,
    onLogin: () -> Unit,
    onEnterClick: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Read once per composition and handed to the hero, where it decides, together with other
    // conditions, whether the join button appears.
    val logged = Session.loggedIn
    val entries = full.entries
    // Adaptive columns fit as many 150dp-minimum columns as the width allows: a 360dp screen
    // leaves 332dp after padding, and (332 + 12) / (150 + 12) rounds down to 2 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Full-line spans keep the hero, rules, count and empty hint on their own rows, while
        // entries flow into the columns.
        item(span = { GridItemSpan(maxLineSpan) }) { ContestHero(full, logged, onEnterClick) }
        if (full.rules.isNotBlank()) item(span = { GridItemSpan(maxLineSpan) }) {
            LaCard(accent = gold) {
                Text("Правила", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // The rules string is passed to SafeHtml as markup rather than shown as plain
                // text.
                ru.eldeto.app.ui.common.SafeHtml(full.rules, fontSize = 13f)
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                "Работы конкурса · " + entries.size,
                modifier = Modifier.padding(top = 4.dp),
                color = muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // An empty list still shows the count row (with 0) followed by this hint, and
        // items(entries) below adds nothing.
        if (entries.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    "На конкурсе пока нет книг.\n«Участвовать» доступно автору книги этого жанра.",
                    color = muted,
                    fontSize = 13.sp
                )
            }
        }
        // Voting counts as open only when active equals 1 exactly; any other value disables the
        // vote buttons.
        items(entries) { e ->
            EntryCard(e, active = full.active == 1, onOpenBook = onOpenBook, onLogin = onLogin, onRefresh = onRefresh)
        }
    }
}

@Composable
internal fun ContestHero(c: ru.eldeto.app.data.ContestFull, logged: Boolean, onEnterClick: () -> Unit) {
    LaCard(accent = gold) {
        // active == 1 takes precedence over status. Among inactive contests, only status "ended"
        // gets the grey label, and every other status is labeled as being judged in gold.
        val tag = when {
            c.active == 1 -> "Приём работ открыт" to accent
            c.status == "ended" -> "Завершён" to muted
            else -> "Идёт оценка" to gold
        }
        Text(
            tag.first,
            Modifier.background(tag.second, RoundedCornerShape(20.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(c.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
        if (c.description.isNotBlank()) Text(
            c.description,
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(8.dp))
        Text(
            buildString {
                if (c.genre.isNotBlank()) append("Жанр: ").append(c.genre).append(" · ")
                // The deadline wording depends on whether submissions are open. The genre prefix
                // and its separator are left out entirely when the genre is blank.
                append(if (c.active == 1) "приём до " else "дедлайн ").append(fmtCDate(c.deadline))
                append(" · работ: ").append(c.entries.size)
            },
            color = muted, fontSize = 12.sp
        )
        if (c.prize.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text("🏆 Приз: ${c.prize}",
                color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // Участвовать
        if (c.active == 1 && logged && c.my_books.isNotEmpty()) {
            // The join button appears only when submissions are open, the user is logged in and
            // the contest lists at least one of the user's books. Otherwise neither the spacer nor
            // the button is drawn.
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = onEnterClick,
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brand)
            ) { Text("Участвовать", fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
internal fun EntryCard(
    e: ru.eldeto.app.data.ContestEntry,
    active: Boolean,
    onOpenBook: (String) -> Unit,
    onLogin: () -> Unit,
    onRefresh: () -> Unit,
) {
    val tap = rememberTapFeedback()
    val scope = rememberCoroutineScope()
    // Both values are remembered per entry id, so a reload that returns new votes for the same id
    // does not replace the counts this card already holds.
    var votes by remember(e.id) { mutableIntStateOf(e.votes) }
    var liked by remember(e.id) { mutableStateOf(e.my_vote == 1) }
    // Blocks repeated taps while a vote request is running. It is reset in the finally block
    // whether the request succeeds or fails.
    var busy by remember { mutableStateOf(false) }

    // A tap anywhere on the card outside the vote button opens the book by its slug.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable { tap(); onOpenBook(e.slug) },
    ) {
        Box(Modifier) {
            // A 2:3 ratio makes the cover 1.5 times as tall as the column is wide: for example, a
            // 150dp column gives a 225dp cover.
            CoverImage(e.cover, e.title, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
            // The winner badge is stacked over the cover's top-left corner inside the Box.
            if (e.is_winner == 1) {
                Text(
                    "🏆 Победитель",
                    Modifier.align(Alignment.TopStart).padding(6.dp)
                        .background(Color(0xFFFFD86B), RoundedCornerShape(20.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color(0xFF5A3A00),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
        Column(Modifier.padding(10.dp)) {
            Text(e.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(e.author_name, Modifier.padding(top = 2.dp, bottom = 6.dp), color = muted, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Голосовать
            OutlinedButton(
                onClick = {
                    if (!active || busy) return@OutlinedButton
                    if (!Session.loggedIn) { onLogin(); return@OutlinedButton }
                    busy = true; tap()
                    scope.launch {
                        try {
                            // The new state comes from the reply (voted and votes) and is never
                            // computed locally, so the heart and the count follow the server. A
                            // failed reply or an exception leaves both unchanged.
                            val r = BookApi.contestVote(e.id)
                            if (r.ok) { liked = r.voted == 1; votes = r.votes }
                        } catch (_: Throwable) { } finally { busy = false }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(38.dp),
                enabled = active,
                shape = RoundedCornerShape(10.dp),
                colors = if (liked) ButtonDefaults.outlinedButtonColors(
                    containerColor = accent.copy(alpha = 0.13f), contentColor = accent)
                else ButtonDefaults.outlinedButtonColors(contentColor = muted),
            ) {
                // The filled heart and the tinted colors both come from the same liked flag, so
                // they always switch together.
                Icon(if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    null, Modifier.size(15.dp))
                Text("  $votes", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun EnterContestDialog(
    full: ru.eldeto.app.data.ContestFull,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    // Defaults to the first offered book. When the list is empty, selected is null and confirming
    // does nothing.
    var selected by remember { mutableStateOf(full.my_books.firstOrNull()) }
    var expanded by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    // Tapping outside the dialog or pressing back is ignored while a submission is in flight. The
    // Cancel button is not guarded by busy.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    val b = selected ?: return@TextButton
                    busy = true; msg = null
                    scope.launch {
                        try {
                            val r = BookApi.contestEnter(full.id, b.id)
                            // On success, a toast is shown and onDone closes the dialog and bumps
                            // the parent's tick, so the contest reloads with the new entry.
                            if (r.ok) { ctx.toast("Книга заявлена на конкурс"); onDone() }
                            else {
                                // Known server error codes get specific messages, and any other
                                // code gets a generic one. The dialog stays open so the user can
                                // pick another book.
                                msg = when (r.e) {
                                    "forbidden" -> "Эта книга не вашего жанра или не ваша"
                                    "closed" -> "Приём работ закрыт"
                                    "already" -> "Уже заявлена"
                                    else -> "Не удалось"
                                }
                            }
                        } catch (t: Throwable) { msg = t.friendlyError() } finally { busy = false }
                    }
                }
            ) {
                // While busy, a small spinner replaces the label, and the button is disabled at
                // the same time.
                if (busy) androidx.compose.material3.CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = brand)
                else Text("Участвовать", color = brand, fontWeight = FontWeight.ExtraBold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Заявить книгу на конкурс", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier) {
                Text(
                    "Ваша книга" + (if (full.genre.isNotBlank()) " (жанр: ${full.genre})" else ""),
                    color = muted, fontSize = 13.sp
                )
                Spacer(Modifier.height(8.dp))
                Box(Modifier) {
                    OutlinedButton(
                        onClick = { expanded = true },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(selected?.title ?: "Выберите книгу", maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Placing the menu in the same Box as the button anchors the dropdown to that
                    // button.
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        full.my_books.forEach { b ->
                            DropdownMenuItem(
                                text = { Text(b.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                onClick = { selected = b; expanded = false }
                            )
                        }
                    }
                }
                msg?.let {
                    Spacer(Modifier.height(8.dp))
                    // Any message is shown in red under the picker. It is cleared at the start of
                    // each new attempt.
                    Text(it, color = Color(0xFFD64545), fontSize = 12.sp)
                }
            }
        }
    )
}

/**
 * Keeps only the part before the first space, so a trailing time is dropped, and then reorders a
 * three-part dash-separated value from YYYY-MM-DD to DD.MM.YYYY. Input that does not split into
 * exactly three parts is returned trimmed and cut, with no reordering.
 */
private fun fmtCDate(s: String): String {
    val clean = s.trim().substringBefore(' ')
    val p = clean.split('-')
    return if (p.size == 3) "${p[2]}.${p[1]}.${p[0]}" else clean
}
