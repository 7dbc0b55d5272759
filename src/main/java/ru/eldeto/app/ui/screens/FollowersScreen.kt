/*
 * Shows a paged list of the people who follow a user, or whom that user follows, fetched through
 * BookApi.followersList. FollowerRow draws one entry and MutualBadge marks mutual follows. One
 * effect reloads page 1 whenever the list type or the user changes. A second effect appends the
 * next page while the visible end of the list is within five items of the last loaded person. Both
 * effects share the people list, the page counter, hasMore and the two loading flags, and the
 * loading flag keeps paging off until a full reload finishes.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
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

import coil3.compose.AsyncImage

import kotlinx.coroutines.CancellationException
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.FollowPerson
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/** Экран подписчиков / подписок. Свой — с кнопкой «В ответ». */
@Composable
fun FollowersScreen(
    userId: Int,                      // 0 = свои, >0 = автора
    initialKind: String = "followers",
    onUserClick: (Int) -> Unit = {},
    onFollowClick: () -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    // Starts as a guess from userId and is overwritten by the server's is_mine after each
    // successful load. It is kept as a State object, not only a delegate, so the holder itself can
    // be handed to the item content.
    val isMineState = remember { mutableStateOf(userId == 0) }
    var isMine by isMineState
    // Any initialKind other than "following" becomes "followers", and the pills below also set
    // only these two values, so kind never holds anything else.
    val kindState = remember { mutableStateOf(if (initialKind == "following") "following" else "followers") }
    var kind by kindState
    // Pages accumulate here, and the list is cleared only by a successful reset load.
    val people = remember { mutableStateListOf<FollowPerson>() }
    var total by remember { mutableStateOf(0) }
    // Holds the page number the server last reported; a non-reset load asks for this value plus
    // one.
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    // Starts true so the first frame shows the spinner rather than the empty-state text before the
    // first effect has run.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // With reset, page 1 is requested and replaces the list; otherwise page + 1 is requested and
    // appended. For one's own list (userId 0 or below) without a login, no request is made and
    // only the message is set.
    suspend fun loadPage(reset: Boolean) {
        if (userId <= 0 && !Session.loggedIn) {
            msg = "Войдите, чтобы увидеть своих читателей"
            loading = false
            return
        }
        // For example, after page 2 has loaded, page is 2 and a paging call requests page 3.
        val p = if (reset) 1 else page + 1
        // On a failure or a response that is not ok, people, page and hasMore stay as they were,
        // so a later paging run asks for the same page again. Cancellation is rethrown so a
        // cancelled effect really stops.
        runCatching { BookApi.followersList(userId, kind, p) }
            .onSuccess { resp ->
                if (!resp.ok) { msg = "Не удалось загрузить список"; return@onSuccess }
                // Clearing happens only after a successful response, so a failed reload keeps the
                // old entries.
                if (reset) people.clear()
                people.addAll(resp.people)
                total = resp.total
                // The page number comes from the response rather than from p, so the next request
                // follows the server's count.
                page = resp.page
                hasMore = resp.has_more
                isMine = resp.is_mine == 1
                // The empty-state text depends on the current kind, and it is cleared as soon as
                // the list has entries.
                msg = if (people.isEmpty()) {
                    if (kind == "followers")
                        "Пока никто не подписался. Публикуйте главы — читатели приходят на новинки."
                    else
                        "Вы пока ни на кого не подписаны. Загляните в «Авторы и читатели»."
                } else ""
            }
            .onFailure { if (it is CancellationException) throw it; msg = friendlyError(it) }
    }

    // Первая загрузка / смена типа списка
    LaunchedEffect(kind, userId) {
        // While this is true, CenterLoading replaces the list and the paging effect does nothing.
        // Switching the pills re-keys this effect, which cancels the running load and starts a new
        // reset load.
        loading = true
        loadPage(reset = true)
        loading = false
    }
    // derivedStateOf makes readers recompose only when this boolean flips, not on every scroll
    // frame. For example, with 20 people and the last visible index at 15, 15 >= 15 gives true.
    // When nothing is laid out, the index counts as 0, so a list of five or fewer counts as near
    // its end.
    val nearEnd by remember {
        derivedStateOf { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= people.size - 5 }
    }
    // Keyed on people.size so that the effect runs again once a page finishes (loadingMore is no
    // key: setting it would cancel the load in flight). If the list is still near its end, the
    // next page is fetched. loading is not a key, but it blocks paging during a full reload.
    // The effect acts on the flag it was keyed with: the live one may already be newer, and the
    // run that read it would be cancelled by the next composition.
    val atEnd = nearEnd
    LaunchedEffect(atEnd, hasMore, people.size) {
        if (atEnd && hasMore && !loadingMore && !loading) {
            loadingMore = true
            // finally: a run cancelled mid-load (its keys changed) must not leave paging blocked.
            try { loadPage(reset = false) } finally { loadingMore = false }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The title follows isMine, which the server may change after the first load.
        BrandHeader(
            title = if (isMine) "Мои читатели" else "Читатели автора",
            onBack = onBack,
        )
        Column(
            Modifier.padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 6.dp),
        ) {
            // total comes from the server and is not the number of people loaded so far.
            Text(
                if (kind == "followers") "Подписались: $total" else "Подписок: $total",
                color = muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 3.dp),
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(pillGap)) {
                // Setting kind restarts the first LaunchedEffect with a reset load. Tapping the
                // pill that is already selected writes the same value, which changes nothing and
                // starts no reload.
                LaChoicePill("Подписчики", kind == "followers") { kind = "followers" }
                LaChoicePill("Подписки", kind == "following") { kind = "following" }
            }
        }
        when {
            // The branches are checked in order, so during a reload the spinner hides even a
            // non-empty list.
            loading -> CenterLoading()
            people.isEmpty() -> Box(
                Modifier
                    .fillMaxSize()
                    .padding(28.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(msg, color = muted, fontSize = 14.sp)
            }
            else -> {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Ids must be unique across all loaded pages, because LazyColumn throws on
                    // duplicate keys.
                    // A guest's tap on «В ответ» goes to onFollowClick (the login).
                    items(people.size, key = { people[it].id }) {
                        // Each item passes its index and the item scope to the content that
                        // FollowersItemContent returns, together with the shared list and the
                        // state holders.
                        FollowersItemContent(people, onUserClick, onFollowClick, scope, isMineState, people, kindState)(this, it)
                    }
                    // This footer shows only while a next page is loading; its index comes after
                    // every person.
                    if (loadingMore) {
                        item {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                CircularProgressIndicator(color = brand, strokeWidth = 2.dp)
                                Spacer(Modifier.height(10.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one row with an avatar or initial, the name with badges, an author or reader subtitle and,
 * on one's own list, a follow-back button. Both tap targets call the tap feedback before their
 * callback.
 */
@Composable
internal fun FollowerRow(
    person: FollowPerson,
    isMine: Boolean,
    onClick: () -> Unit,
    onFollowClick: () -> Unit,
) {
    val tap = rememberTapFeedback()
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable {
                tap()
                onClick()
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no avatar URL, a tinted circle shows the first letter of the name in upper case.
        if (person.avatar.isNotEmpty()) {
            AsyncImage(
                model = person.avatar,
                contentDescription = person.name,
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(brand.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    person.name.take(1).uppercase(),
                    color = brand,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    person.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The verified, mutual and i_follow flags are integers compared with 1 or 0, not
                // booleans.
                if (person.verified == 1) {
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.Filled.Verified,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = brand,
                    )
                }
                // The mutual badge appears only on one's own lists, even when the server marks the
                // person as mutual elsewhere.
                if (isMine && person.mutual == 1) {
                    Spacer(Modifier.width(6.dp))
                    MutualBadge()
                }
            }
            // A person with at least one book is shown as an author, with the count and the word
            // form that plural picks from the three given forms.
            Text(
                if (person.books > 0)
                    "Автор · ${person.books} ${plural(person.books, "книга", "книги", "книг")}"
                else
                    "Читатель",
                color = muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // The button is shown only when the current user does not yet follow this person.
        if (isMine && person.i_follow == 0) {
            Spacer(Modifier.width(8.dp))
            // This clickable is nested inside the row's clickable, so a tap on the button goes to
            // onFollowClick and does not trigger the row's onClick.
            Row(
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(brand.copy(alpha = 0.12f))
                    .clickable {
                        tap()
                        onFollowClick()
                    }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.PersonAdd,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = brand,
                )
                Spacer(Modifier.width(6.dp))
                Text("В ответ", color = brand, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Shows a fixed label, using the same color for the text and, at 13% alpha, for the rounded
 * background.
 */
@Composable
private fun MutualBadge() {
    Text(
        "взаимно",
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF2E9E46).copy(alpha = 0.13f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color(0xFF2E9E46),
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
    )
}
