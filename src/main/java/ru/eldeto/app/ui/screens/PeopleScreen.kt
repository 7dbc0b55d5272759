/*
 * Shows a searchable, filterable list of people that loads page by page and can be shown as a card
 * grid or as compact rows. Filter state (query, role, city, sort, and a reload counter) keys one
 * effect, which refetches page 1 and replaces the list. A second effect watches how close the
 * visible grid or list is to its end and appends later pages. Each person is drawn by PersonCard
 * or PersonRowItem, which share roleBadge and FollowToggle. The follow request runs in the
 * screen's coroutine scope, which is passed down to them.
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.CityCount
import ru.eldeto.app.data.PersonItem
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

// Поиск людей с пагинацией: следующая страница грузится при скролле к концу списка.
@Composable
fun PeopleScreen(
    initialQuery: String = "",
    onOpenAuthor: (Int) -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit
) {
    var role by remember { mutableStateOf("all") }
    var query by remember { mutableStateOf("") }
    // initialQuery seeds the city filter, not the search text, so a caller passing a city opens
    // the screen already narrowed to that city.
    var city by remember { mutableStateOf(initialQuery) }
    var sort by remember { mutableStateOf("active") }
    var grid by remember { mutableStateOf(true) }
    var people by remember { mutableStateOf<List<PersonItem>>(emptyList()) }
    var cities by remember { mutableStateOf<List<CityCount>>(emptyList()) }
    // Spelling suggestion from the last page-1 response, offered only when that response has no
    // people.
    var did by remember { mutableStateOf("") }
    var total by remember { mutableIntStateOf(0) }
    // Number of the last page appended. It resets to 1 with every fresh load and moves forward
    // only after a later page arrives.
    var pg by remember { mutableIntStateOf(1) }
    var hasMore by remember { mutableStateOf(true) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by the search key and the retry button so that the load effect runs again even when
    // no filter value has changed.
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val tap = rememberTapFeedback()
    // Both lazy states are remembered outside the grid/list branch, so each view keeps its own
    // scroll position when the user toggles between them.
    val gridState = rememberLazyGridState()
    val listState = rememberLazyListState()

    // Смена роли сбрасывает сортировку
    LaunchedEffect(role) { sort = if (role == "writer") "rating" else "active" }

    // Runs on first composition and again whenever a filter changes. The role effect above also
    // changes sort when a role switch moves between "writer" and another role. That sort change
    // restarts this effect, which cancels the run started for the role alone. Each keystroke
    // restarts the effect too, so the 350 ms delay acts as a debounce: typing "abc" quickly sends
    // one request for "abc". An empty query loads at once.
    LaunchedEffect(query, role, city, sort, reload) {
        if (query.isNotEmpty()) delay(350)
        // pg and hasMore are reset before the request, so the paging effect starts again from page
        // 1 for the new filter set.
        loading = true; error = null; pg = 1; hasMore = true
        try {
            // Always requests page 1. Later pages come only from the paging effect below.
            val r = BookApi.peopleList(query, role, city, sort, 1)
            people = r.people; cities = r.cities; total = r.total; did = r.did
            // The server reports has_more as an integer flag, and only 1 allows further paging.
            hasMore = r.has_more == 1
            // Cancellation is rethrown in the catch below so that a restarted effect stops quietly
            // and does not show an error.
            loading = false
        } catch (e: Throwable) { if (e is CancellationException) throw e; error = friendlyError(e); loading = false }
    }
    // Подгрузка следующей страницы у конца списка (оба режима - общий список)
    val nearEndGrid by remember {
        derivedStateOf {
            // With nothing visible yet, the last index falls back to 0.
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // loading keeps it false while the first page is in flight (loadingMore is checked in
            // the effect below). The empty check stops it firing before the first page arrives.
            hasMore && !loading && people.isNotEmpty() && last >= people.size - 8
        }
    }
    // Same test as nearEndGrid, but for the list view. Threshold example: with 20 people the flag
    // turns true once index 12 (20 - 8) is visible. When a page holds 8 people or fewer, the
    // fallback index 0 already passes the test, so the next page is requested right away.
    val nearEndList by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            hasMore && !loading && people.isNotEmpty() && last >= people.size - 8
        }
    }
    // Keyed on the two flags and people.size, so it runs again once a page is appended
    // (loadingMore is no key: setting it would cancel the load in flight). Both false means
    // nothing to load. The effect acts on the flags it was keyed with: the live ones may already
    // be newer, and the run that read them would be cancelled by the next composition.
    val atEndGrid = nearEndGrid
    val atEndList = nearEndList
    // people.size is a key, so after each append the effect runs again. If the end is still in
    // view, it loads another page. This chain continues until the list extends past the viewport
    // or hasMore turns false.
    LaunchedEffect(atEndGrid, atEndList, people.size) {
        // The loadingMore check keeps a second run from starting a duplicate request while one is
        // still in flight.
        if ((!atEndGrid && !atEndList) || loadingMore) return@LaunchedEffect
        loadingMore = true
        // The next page number is computed from pg but stored only after success. A failed request
        // leaves pg unchanged, and nothing retries until one of the keys changes.
        val nextPg = pg + 1
        try {
            val r = BookApi.peopleList(query, role, city, sort, nextPg)
            // Concatenation builds a new list, so the state change is seen and the size key moves.
            people = people + r.people; pg = nextPg; hasMore = r.has_more == 1
        } catch (e: Throwable) { /* ошибку подгрузки игнорируем */ }
        // Reached on both success and failure, so the footer spinner always goes away.
        loadingMore = false
    }

    Column(Modifier.fillMaxSize()) {
        // The title names the active city when one is set.
        BrandHeader(
            if (city.isNotBlank()) "Рядом · $city" else "Авторы и читатели",
            onBack
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each edit to the text restarts the debounced load effect through the query key.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("авторы, читатели") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { reload++ }),
                shape = RoundedCornerShape(14.dp)
            )
            Spacer(Modifier.width(8.dp))
            // Toggling the view changes only which container is drawn; the loaded people stay as
            // they are.
            IconButton(onClick = { tap(); grid = !grid }) {
                Icon(
                    if (grid) Icons.Filled.ViewList else Icons.Filled.GridView,
                    contentDescription = "вид", tint = brand
                )
            }
        }
        // роли
        LazyRow(
            contentPadding = PaddingValues(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Tapping a chip sets role, which restarts the load effect and may also change sort.
            items(ROLE_TABS.size) { i ->
                RoleChip(ROLE_TABS[i], role, tap) { role = it }
            }
        }
        Spacer(Modifier.height(6.dp))
        // города
        if (cities.isNotEmpty() || city.isNotBlank()) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (city.isNotBlank()) {
                    item { CityResetChip(tap) { city = "" } }
                }
                // The selected city is left out of the chips. For example, with cities [A, B] and
                // A selected, the row shows the reset chip and B. The filter runs for the count
                // and again inside each item, so both see the same list.
                items(cities.filter { it.city != city }.size) { i ->
                    val ct = cities.filter { it.city != city }
                    CityChip(ct[i], tap) { city = ct[i].city }
                }
            }
            Spacer(Modifier.height(6.dp))
        }
        Row(
            Modifier.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Sort values from SORT_TABS are sent as-is. Choosing one restarts the load effect.
            SORT_TABS.forEach { (v, l) ->
                Text(
                    l,
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .clickable { tap(); sort = v }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = if (sort == v) brand else muted,
                    fontSize = 12.sp,
                    fontWeight = if (sort == v) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
        // The count comes from the page-1 response and is hidden while it is zero.
        if (total > 0) {
            Text(
                "Найдено: $total",
                Modifier.padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
                color = muted, fontSize = 12.sp
            )
        }

        when {
            // The order of these branches matters. The spinner covers the whole area until page 1
            // settles, an error outranks an empty result, and only then does the grid or list flag
            // apply.
            loading -> CenterLoading()
            // Retry bumps reload, which reruns page 1 with the current filters.
            error != null -> ErrorView(error!!) { reload++ }
            people.isEmpty() -> {
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(40.dp))
                    Text(
                        if (query.isNotBlank()) "Никого не нашли по запросу «$query»." else "Никого не нашли.",
                        color = muted
                    )
                    // Choosing the suggestion replaces the query, which triggers the debounced
                    // reload.
                    if (did.isNotBlank()) DidYouMean(did) { query = did }
                }
            }
            grid -> {
                // Adaptive fits as many columns of at least 150 dp as the width allows. For
                // example, a 360 dp screen leaves 332 dp after padding, which gives two columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    state = gridState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Items are keyed by person id, so ids must be unique across all appended
                    // pages.
                    items(people.size, key = { people[it].id }) { i ->
                        PersonCard(people[i], onOpenAuthor, onLogin, scope)
                    }
                    // The footer adds one extra item at index people.size, and this item also
                    // counts toward the near-end test.
                    if (loadingMore) item { LoadingFooter() }
                }
            }
            else -> {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 6.dp)
                ) {
                    items(people.size, key = { people[it].id }) { i ->
                        PersonRowItem(people[i], onOpenAuthor, onLogin, scope)
                    }
                    // Same footer as in the grid, shown while a later page is loading.
                    if (loadingMore) item { LoadingFooter() }
                }
            }
        }
    }
}

/**
 * A small spinner shown as the last item while a later page loads.
 */
@Composable
private fun LoadingFooter() {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            Modifier.size(22.dp), color = brand, strokeWidth = 2.dp
        )
    }
}

/**
 * Turns role into a label and colour. Writers also get their book count, with the three word forms
 * passed to plural for that count. Any role other than writer or blogger is shown as a reader.
 */
private fun roleBadge(p: PersonItem): Pair<String, Color> = when (p.role) {
    "writer" -> "✏ Писатель · ${p.books_count} ${
        plural(
            p.books_count, "книга", "книги",
            "книг"
        )
    }" to brand

    "blogger" -> "✏ Блогер" to Color(0xFF7B5CC4)
    else -> "Читатель" to muted
}

@Composable
private fun FollowToggle(
    p: PersonItem, onLogin: () -> Unit,
    scope: CoroutineScope, size: Int = 30
) {
    // Keyed on p.id, so a reused slot that now shows another person starts again from that
    // person's server flag. For the same person, the state survives recomposition, so a change
    // made here is kept even though p.is_following still holds the old value.
    var following by remember(p.id) { mutableStateOf(p.is_following == 1) }
    var busy by remember { mutableStateOf(false) }
    val tap = rememberTapFeedback()
    IconButton(
        onClick = {
            if (!Session.loggedIn) onLogin()
            else if (!busy) {
                busy = true; tap()
                // This uses the screen's scope, so the request is not cancelled when the item
                // scrolls out of the lazy container.
                scope.launch {
                    // The new state is taken from the server's reply rather than flipped locally.
                    // Failures and replies that are not ok leave it unchanged.
                    runCatching { BookApi.authorFollow(p.id) }.onSuccess { if (it.ok) following = it.following == 1 }
                    busy = false
                }
            }
        },
        modifier = Modifier.size(size.dp)
    ) {
        // The icon is 8 dp smaller than the button. For example, a size of 32 gives a 24 dp icon.
        Icon(
            if (following) Icons.Filled.PersonRemove
            else Icons.Filled.PersonAdd,
            contentDescription = "подписка",
            tint = if (following) muted else brand,
            modifier = Modifier.size((size - 8).dp)
        )
    }
}

@Composable
private fun PersonCard(
    p: PersonItem, onOpenAuthor: (Int) -> Unit, onLogin: () -> Unit,
    scope: CoroutineScope
) {
    // Grid card: a centred avatar, then name, role, rating, presence and city stacked below it,
    // with the follow toggle at the bottom. Tapping the card opens the author by id.
    val (roleText, roleColor) = roleBadge(p)
    val tap = rememberTapFeedback()
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(
                MaterialTheme.colorScheme.surface
            )
            .clickable { tap(); onOpenAuthor(p.id) }
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // People without an avatar URL get a tinted circle with their first letter. An empty
            // name leaves that circle blank, because take(1) returns an empty string.
            if (p.avatar.isNotEmpty()) {
                AsyncImage(
                    model = p.avatar, contentDescription = p.name,
                    modifier = Modifier
                        .size(66.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    Modifier
                        .size(66.dp)
                        .clip(CircleShape)
                        .background(brand.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        p.name.take(1).uppercase(),
                        color = brand, fontSize = 22.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
            // The online dot is a 15 dp surface-coloured ring, with 2 dp of padding around an 11
            // dp green fill, so it stands out against the avatar.
            if (p.online == 1) {
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(15.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF2ECC71))
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                p.name, color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            if (p.verified == 1) {
                Spacer(Modifier.width(3.dp))
                Icon(
                    Icons.Filled.Verified, null,
                    tint = brand, modifier = Modifier.size(13.dp)
                )
            }
        }
        Text(
            roleText, color = roleColor, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 2.dp)
        )
        // The rating is truncated for display. For example, 12.7 shows as 12. A rating of zero or
        // less is hidden.
        if (p.rating > 0) {
            Text(
                "📈 ${p.rating.toInt()} рейтинг",
                color = muted, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp)
            )
        }
        // When the person is offline, this shows the server's last-seen text as given.
        Text(
            if (p.online == 1) "в сети" else p.seen, color = muted, fontSize = 11.sp,
            modifier = Modifier.padding(top = 2.dp)
        )
        if (p.city.isNotBlank()) {
            Text(
                "📍 ${p.city}", color = muted, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.height(6.dp))
        // The card uses size 32, so its icon is 24 dp.
        FollowToggle(p, onLogin, scope, 32)
    }
}

@Composable
private fun PersonRowItem(
    p: PersonItem, onOpenAuthor: (Int) -> Unit, onLogin: () -> Unit,
    scope: CoroutineScope
) {
    // Row variant with the same data in less space: a 48 dp avatar, name and role beside it, and
    // the follow toggle at the end.
    val (roleText, roleColor) = roleBadge(p)
    val tap = rememberTapFeedback()
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { tap(); onOpenAuthor(p.id) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            if (p.avatar.isNotEmpty()) {
                AsyncImage(
                    model = p.avatar, contentDescription = p.name,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(brand.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        p.name.take(1).uppercase(),
                        color = brand, fontSize = 17.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
            // A smaller version of the card's online dot: 13 dp overall with a 1.5 dp ring,
            // leaving 10 dp of green.
            if (p.online == 1) {
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(13.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(1.5.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF2ECC71))
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width left over, which pins the follow toggle to the end
        // of the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    p.name, color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                if (p.verified == 1) {
                    Spacer(Modifier.width(3.dp))
                    Icon(
                        Icons.Filled.Verified, null,
                        tint = brand, modifier = Modifier.size(13.dp)
                    )
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    roleText, color = roleColor, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                // The city is added to the role line only when it is not blank.
                if (p.city.isNotBlank()) {
                    Text("  ·  ${p.city}", color = muted, fontSize = 11.sp)
                }
            }
        }
        // The row uses size 34, so its icon is 26 dp.
        FollowToggle(p, onLogin, scope, 34)
    }
}

/**
 * The first value is sent to the server as role and the second is the label. The value "writer" is
 * also what switches the default sort to rating.
 */
private val ROLE_TABS = listOf("all" to "Все", "writer" to "✏ Писатели", "blogger" to "Блогеры", "reader" to "Читатели")
/**
 * The chips appear in list order, and the first value of each pair is sent as sort.
 */
private val SORT_TABS = listOf("rating" to "📈 Рейтинг", "new" to "✨ Новые", "active" to "Активные")

/**
 * A chip is shown selected when its value equals the current role.
 */
@Composable
private fun RoleChip(tab: Pair<String, String>, role: String, tap: () -> Unit, onSelect: (String) -> Unit) =
    LaChoicePill(tab.second, tab.first == role) { tap(); onSelect(tab.first) }

/**
 * Never shown as selected, because the selected city is filtered out of the chip row.
 */
@Composable
private fun CityChip(c: CityCount, tap: () -> Unit, onClick: () -> Unit) =
    LaChoicePill("📍 ${c.city} · ${c.count}", false) { tap(); onClick() }

/**
 * Always shown as selected. It appears only while a city is active, and tapping it clears the
 * city.
 */
@Composable
private fun CityResetChip(tap: () -> Unit, onClick: () -> Unit) =
    LaChoicePill("✕ Все города", true) { tap(); onClick() }

/**
 * Tappable suggestion line. The caller decides what tapping it does.
 */
@Composable
private fun DidYouMean(text: String, onClick: () -> Unit) {
    Text("Может быть, «$text»?", Modifier.padding(top = 10.dp).clickable(onClick = onClick),
        color = brand, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
