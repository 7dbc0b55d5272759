/*
 * Shows a post's comments in a full-height modal bottom sheet, with a two-level list of comments
 * and replies, a reply bar and an input row for sending new text. PostCommentsSheet owns the
 * per-post state, loads it through reload() when the sheet opens, and reloads after each
 * successful send or delete. CommentRow draws one entry and keeps its own like state, reporting
 * reply, quote and delete actions back to the sheet through callbacks. Every write action first
 * checks loggedIn and calls onLogin instead when it is false. agoLabel turns a Unix-seconds
 * timestamp into the relative time shown next to each author.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.FeedComment
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * Комментарии к посту — модальный bottom-sheet поверх страницы ленты.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostCommentsSheet(
    postId: Int,
    loggedIn: Boolean,
    onLogin: () -> Unit,
    onOpenAuthor: (Int) -> Unit,
    onCountChanged: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to its full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val haptic = rememberTapFeedback()

    // Each state below is keyed on postId, so switching posts discards the old list, draft, reply
    // target and error, and sets loading back to true.
    val comments = remember(postId) { mutableStateOf<List<FeedComment>>(emptyList()) }
    val loading = remember(postId) { mutableStateOf(true) }
    val draft = remember(postId) { mutableStateOf("") }
    val replyTo = remember(postId) { mutableStateOf<FeedComment?>(null) }
    val sending = remember(postId) { mutableStateOf(false) }
    val error = remember(postId) { mutableStateOf("") }

    // Fetches the whole list. The count it reports counts a top-level comment and each of its
    // replies, so three comments with 2, 0 and 1 replies give 6. On failure the previous list
    // stays as it was and only the error text is set.
    suspend fun reload() {
        runCatching { BookApi.postComments(postId) }
            .onSuccess {
                comments.value = it.comments
                onCountChanged(it.comments.sumOf { c -> 1 + c.replies.size })
            }
            .onFailure { error.value = it.friendlyError() }
        // This runs after both success and failure, so the loading placeholder never stays up
        // after a failed fetch.
        loading.value = false
    }

    // Restarts the fetch whenever postId changes. Because the states above are re-created for the
    // new id, the old post's comments are not shown while it loads.
    LaunchedEffect(postId) { reload() }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Заголовок.
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Uses the same comment-plus-replies total as reload(), so the header matches the
            // number sent through onCountChanged.
            Text(
                if (comments.value.isEmpty()) "Комментарии"
                else "Комментарии · ${comments.value.sumOf { 1 + it.replies.size }}",
                modifier = Modifier.weight(1f),
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, null, tint = muted)
            }
        }

        // Список комментариев.
        when {
            // Loading is checked before emptiness, so an empty list during the first fetch shows
            // the loading text, not the "be first" message.
            loading.value -> Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                Text("Загружаю…", color = muted, fontSize = 13.sp)
            }
            // Reached only after loading finishes with no top-level comments, either because the
            // post has none or because the fetch failed.
            comments.value.isEmpty() -> Box(
                Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center,
            ) { Text("Пока никто не написал. Будьте первым.", color = muted, fontSize = 13.sp) }
            else -> LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 420.dp),
            ) {
                // Each item is keyed by the top-level comment id, and its replies are drawn inside
                // the same item, so a parent and its replies scroll as one unit. The list scrolls
                // inside a height of at most 420 dp.
                items(comments.value, key = { it.id }) { c ->
                    CommentRow(
                        c = c,
                        postId = postId,
                        isReply = false,
                        loggedIn = loggedIn,
                        onLogin = onLogin,
                        onOpenAuthor = onOpenAuthor,
                        onQuote = { q -> draft.value = "«$q» " },
                        onReply = { replyTo.value = c },
                        onDeleted = { scope.launch { reload() } },
                    )
                    // Ответы идут под родительским комментарием с отступом.
                    c.replies.forEach { r ->
                        CommentRow(
                            c = r,
                            postId = postId,
                            isReply = true,
                            loggedIn = loggedIn,
                            onLogin = onLogin,
                            onOpenAuthor = onOpenAuthor,
                            onQuote = { q -> draft.value = "«$q» " },
                            onReply = { replyTo.value = c },
                            onDeleted = { scope.launch { reload() } },
                        )
                    }
                }
            }
        }

        // Бар ответа + поле ввода.
        replyTo.value?.let { r ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(brand.copy(alpha = 0.08f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shown only while replyTo is set. A reply row sets replyTo to its top-level
                // parent, so the name here is always that of a top-level comment author.
                Text("В ответ ${r.name}", modifier = Modifier.weight(1f), fontSize = 12.sp, color = brand)
                // Clearing replyTo makes the next send go out with parent id 0, which is a
                // top-level comment.
                Text("отменить", modifier = Modifier.clickable { replyTo.value = null }, fontSize = 12.sp, color = muted)
            }
        }

        // Cleared at the start of each send attempt. A later successful reload() does not clear
        // it.
        if (error.value.isNotBlank()) {
            Text(error.value, fontSize = 12.sp, color = brand, modifier = Modifier.padding(horizontal = 20.dp))
        }

        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 4.dp, bottom = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Quoting replaces the whole draft with «quote» and a trailing space, so text typed
            // before the quote is lost.
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                placeholder = { Text(if (replyTo.value != null) "Написать ответ…" else "Написать комментарий…") },
                maxLines = 4,
                keyboardActions = KeyboardActions(),
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
            )
            // The send path sends the trimmed draft. A blank draft, or a tap while a send is still
            // running, does nothing, which blocks duplicate posts from repeated taps.
            IconButton(
                onClick = {
                    if (!loggedIn) { onLogin(); return@IconButton }
                    val text = draft.value.trim()
                    if (text.isNotEmpty() && !sending.value) {
                        // The sending flag is set before the coroutine starts, so a second tap in
                        // the same frame already sees it.
                        sending.value = true; haptic(); error.value = ""
                        scope.launch {
                            runCatching {
                                // A reply goes to the id of the top-level comment in replyTo, or 0
                                // when there is none. Because the draft and replyTo are read again
                                // inside the coroutine, edits made before the response do not
                                // change the text being sent.
                                val r = BookApi.commentAdd(postId, text, replyTo.value?.id ?: 0)
                                if (r.ok) {
                                    // Draft and reply target are cleared only when the server
                                    // reports ok, so a failed send keeps the text for another try.
                                    draft.value = ""; replyTo.value = null
                                    onCountChanged(r.comments)
                                    // reload() reports its own recomputed count after r.comments, so
                                    // the server list has the last word on the counter.
                                    reload()
                                } else error.value = "Не удалось отправить"
                            }.onFailure { error.value = it.friendlyError() }
                            // Reached after success, a not-ok answer or an exception, because
                            // runCatching catches all of them. The send button therefore always
                            // comes back.
                            sending.value = false
                        }
                    }
                },
            ) { Icon(Icons.AutoMirrored.Filled.Send, null, tint = if (sending.value) muted else brand) }
        }
    }
}

/** Одна строка комментария/ответа. */
@Composable
private fun CommentRow(
    c: FeedComment,
    postId: Int,
    isReply: Boolean,
    loggedIn: Boolean,
    onLogin: () -> Unit,
    onOpenAuthor: (Int) -> Unit,
    onQuote: (String) -> Unit,
    onReply: () -> Unit,
    onDeleted: () -> Unit,
) {
    // Has its own scope, so like and delete requests belong to this row's composition rather than
    // to the sheet's scope.
    val scope = rememberCoroutineScope()
    val haptic = rememberTapFeedback()
    // liked is a numeric flag where 1 means liked. Both values are seeded once per comment id and
    // are then changed only by like responses.
    val liked = remember(c.id) { mutableStateOf(c.liked == 1) }
    val lk = remember(c.id) { mutableStateOf(c.likes) }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = if (isReply) 46.dp else 20.dp, end = 20.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A blank avatar URL falls back to a circle with the name's first letter uppercased. An
        // empty name leaves the circle blank.
        if (c.avatar.isNotBlank()) {
            AsyncImage(
                c.avatar, c.name,
                Modifier.size(if (isReply) 26.dp else 32.dp).clip(CircleShape)
                    .clickable { onOpenAuthor(c.user_id) },
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                Modifier.size(if (isReply) 26.dp else 32.dp).clip(CircleShape)
                    .background(brand.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    c.name.take(1).uppercase(),
                    fontSize = 13.sp, fontWeight = FontWeight.Bold, color = brand,
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        // Takes the remaining width, so long comment text wraps beside the avatar instead of
        // pushing it aside.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping the name opens the author, just as tapping the avatar image does. The
                // letter placeholder is not clickable.
                Text(
                    c.name, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clickable { onOpenAuthor(c.user_id) },
                )
                Spacer(Modifier.width(8.dp))
                // Shows an empty string when the time is 0 or negative.
                Text(agoLabel(c.time), fontSize = 11.sp, color = muted)
            }
            Text(c.text, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface, lineHeight = 19.sp, modifier = Modifier.padding(top = 2.dp))

            // Действия под комментарием.
            Row(
                Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // A zero count shows only the heart. Liked state is drawn bold in the brand
                // colour.
                Text(
                    if (lk.value > 0) "♥ ${lk.value}" else "♥",
                    fontSize = 12.sp,
                    color = if (liked.value) brand else muted,
                    fontWeight = if (liked.value) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clickable {
                        // The like call toggles on the server, and the row takes both the flag and
                        // the count from the response rather than guessing them. A failed request
                        // leaves both values as they were.
                        if (!loggedIn) onLogin()
                        else {
                            haptic()
                            scope.launch {
                                runCatching {
                                    val r = BookApi.commentLike(postId, c.id)
                                    liked.value = r.liked == 1; lk.value = r.likes
                                }
                            }
                        }
                    },
                )
                // Replying from a reply row still targets its top-level parent, through the
                // onReply passed from the sheet.
                Text(
                    "Ответить", fontSize = 12.sp, color = muted,
                    modifier = Modifier.clickable { if (!loggedIn) onLogin() else onReply() },
                )
                Text(
                    "Цитировать", fontSize = 12.sp, color = muted,
                    modifier = Modifier.clickable { if (!loggedIn) onLogin() else onQuote(c.text) },
                )
                // The delete action is shown only for the viewer's own comments, marked by is_mine
                // == 1.
                if (c.is_mine == 1) {
                    Text(
                        "Удалить", fontSize = 12.sp, color = muted,
                        modifier = Modifier.clickable {
                            haptic()
                            scope.launch {
                                // The list is reloaded only after a successful delete. A failure
                                // is dropped silently and the comment stays on screen.
                                runCatching { BookApi.commentDelete(c.id) }
                                    .onSuccess { onDeleted() }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Returns a Russian relative label. Integer division rounds down, so d = 7500 s gives 7500 / 3600
 * = 2, shown as "2 ч назад".
 */
fun agoLabel(unixSec: Long): String {
    // A zero or negative timestamp means no time, and the label is left empty.
    if (unixSec <= 0L) return ""
    // A timestamp in the future gives a negative d, which falls into the "только что" branch.
    val d = System.currentTimeMillis() / 1000L - unixSec
    return when {
        d < 60 -> "только что"
        d < 3600 -> "${d / 60} мин назад"
        d < 86400 -> "${d / 3600} ч назад"
        // 2592000 s is 30 days. Anything older is shown as a day and a Russian month name, without
        // a year.
        d < 2592000 -> "${d / 86400} дн назад"
        else -> SimpleDateFormat("d MMMM", Locale("ru")).format(Date(unixSec * 1000))
    }
}
