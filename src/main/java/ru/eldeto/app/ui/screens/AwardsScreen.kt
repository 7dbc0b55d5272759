/*
 * Shows a signed-in author's award summary: a keyed effect loads the data from the server and
 * stores the response, a loading flag and an error message in remembered state, and the screen
 * picks a guest prompt, a spinner, an error view with retry, or the award list from that state.
 * The list shows a progress summary, the next goal, a horizontal row of earned badges and, group
 * by group, unfinished goals with progress bars. Tapping any badge stores it as the picked item,
 * which opens a dialog with its description, status and an optional diploma button. Closing the
 * dialog clears the picked item.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.Net
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

/** Размер иконок значков, запрашиваемый у сервера. */
private const val ICON_PX = 168

/**
 * Posts a form with action "awards" and the requested icon size, then decodes the raw response
 * text as AwardsResp. Network and decoding failures are not caught here; they propagate to the
 * caller.
 */
private suspend fun loadAwards(size: Int): AwardsResp {
    // takeIf turns an empty token into null, so the access_token field is left out of the form
    // rather than sent blank.
    val token = Session.token.value?.takeIf { it.isNotEmpty() }
    val raw = Net.postForm(Net.base + "book_api.php", buildMap {
        put("action", "awards")
        put("size", size.toString())
        if (token != null) put("access_token", token)
    })
    return Net.json.decodeFromString(AwardsResp.serializer(), raw)
}

/**
 * Достижения автора: сводка, ближайшая цель, полученные значки
 * и незакрытые цели по группам с прогрессом к каждой.
 */
@Composable
fun AwardsScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onOpenWeb: (String, String) -> Unit,
) {
    // Holds the last successful response. It is never cleared on retry, so an already loaded list
    // stays on screen while a reload runs or fails.
    val state = remember { mutableStateOf<AwardsResp?>(null) }
    // Starts true only for a signed-in session, so a guest never sees the spinner before the
    // effect has run.
    val loading = remember { mutableStateOf(Session.loggedIn) }
    val error = remember { mutableStateOf<String?>(null) }
    // Incrementing this counter restarts the LaunchedEffect keyed on it; that is the only way this
    // screen reloads.
    val retry = remember { mutableIntStateOf(0) }
    /** Значок, выбранный для показа описания в диалоге. */
    val picked = remember { mutableStateOf<AwardItem?>(null) }

    // Runs on first composition and again on each change of retry. A new key cancels a load that
    // is still running before starting the next one.
    LaunchedEffect(retry.intValue) {
        // Guests skip the request entirely. The guest branch below reads Session.loggedIn
        // directly, not this flag.
        if (!Session.loggedIn) {
            loading.value = false
            return@LaunchedEffect
        }
        loading.value = true
        error.value = null
        try {
            val resp = loadAwards(ICON_PX)
            // When ok is false, any older state is kept and only the error is set. A null or blank
            // server message falls back to the generic text.
            if (resp.ok) state.value = resp
            else error.value = resp.error?.msg?.takeIf { it.isNotBlank() } ?: "Не удалось получить награды"
        } catch (e: Throwable) {
            // Any thrown failure, including a decoding error from loadAwards, is turned into a
            // displayable message by friendlyError.
            error.value = friendlyError(e)
        } finally {
            // Clears the flag on success, on error and on cancellation alike.
            loading.value = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        BrandHeader("Награды", onBack)

        // Branch order matters. Loaded data outranks both loading and error, so the spinner or the
        // error view appears only while nothing has been loaded yet.
        when {
            !Session.loggedIn -> AwardsGuest(onLogin)
            loading.value && state.value == null -> CenterLoading()
            // The retry callback only bumps the counter; the keyed effect performs the actual
            // reload.
            error.value != null && state.value == null ->
                ErrorView(error.value!!) { retry.intValue++ }
            state.value != null -> AwardsBody(
                resp = state.value!!,
                onOpenWeb = onOpenWeb,
                onPick = { picked.value = it },
            )
        }
    }

    // Drawn outside the Column, so the dialog overlays whichever branch is active. Its close
    // callback resets picked to null, which removes it.
    picked.value?.let { item ->
        AwardDialog(item, onOpenWeb) { picked.value = null }
    }
}

/** Для гостя — пояснение о значках и кнопка входа. */
@Composable
private fun AwardsGuest(onLogin: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // The card's content is fixed text and a button; nothing in it depends on loaded data.
        LaCard(accent = gold) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.MilitaryTech, null, Modifier.size(30.dp), gold)
                Spacer(Modifier.width(10.dp))
                Text(
                    "Значки автора",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "Первая книга, первая рецензия, полка из пяти книг, сотня прочтений — " +
                    "значки приходят сами, как только выполнено условие. Войдите, чтобы " +
                    "увидеть свои и то, что осталось до следующего.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.5.sp,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(14.dp))
            // Sign-in itself is left to the caller through onLogin.
            Button(
                onClick = onLogin,
                modifier = Modifier.height(44.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brand)
            ) {
                Text("Войти в свой кабинет", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Лента наград: сводка, ближайшая цель, полученные значки и незакрытые цели по группам. */
@Composable
private fun AwardsBody(
    resp: AwardsResp,
    onOpenWeb: (String, String) -> Unit,
    onPick: (AwardItem) -> Unit,
) {
    // Earned badges are those with done == 1. The group lists below keep only done == 0, so an
    // item with any other done value appears in neither list.
    val got = resp.awards.filter { it.done == 1 }
    // mine == 1 selects first-person wording for the heading. Any other value selects the wording
    // about the author.
    val isMine = resp.mine == 1

    LazyColumn(contentPadding = PaddingValues(top = 6.dp, bottom = 32.dp)) {
        // The summary card is always the first item, even when nothing has been earned.
        item { AwardsHero(resp) }

        // Ближайшая цель, ещё не взятая, — «что сделать, чтобы получить».
        resp.next?.let { next -> item { NextGoalCard(next) { onPick(next) } } }

        item {
            Text(
                if (isMine) "Мои значки" else "Значки автора",
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }

        // With no earned badges, a single placeholder line takes the place of the horizontal row.
        if (got.isEmpty()) {
            item {
                Text(
                    "Пока ни одного значка",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = muted,
                    fontSize = 13.sp
                )
            }
        } else {
            item {
                // A horizontally scrolling LazyRow sits inside a single item of the vertical list.
                // Keys by code require codes to be unique among the earned items, because a lazy
                // list rejects duplicate keys.
                LazyRow(contentPadding = PaddingValues(horizontal = 12.dp)) {
                    items(got, key = { it.code }) { award ->
                        AwardTile(award) { onPick(award) }
                    }
                }
            }
        }

        // Незакрытые цели по группам.
        resp.groups.forEach { group ->
            val open = group.items.filter { it.done == 0 }
            // A group whose items are all done gets no heading at all.
            if (open.isEmpty()) return@forEach
            item {
                Text(
                    group.name,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            // These keyed items share one LazyColumn, so each code must be unique across all
            // groups as well.
            items(open, key = { it.code }) { w ->
                GoalRow(w) { onPick(w) }
            }
        }

        // The link item appears only when site_url contains non-whitespace text. It opens the site
        // under the title "Награды".
        if (resp.site_url.isNotBlank()) {
            item {
                TextButton(
                    onClick = { onOpenWeb(resp.site_url, "Награды") },
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)
                ) {
                    Text("Все награды на сайте")
                }
            }
        }
    }
}

/** Сводка: сколько наград получено из общего числа. */
@Composable
internal fun AwardsHero(resp: AwardsResp) {
    // The fraction of awards earned, guarded against division by zero. For example, 3 of 12 gives
    // 0.25, and a total of 0 gives an empty bar.
    val share = if (resp.total > 0) resp.got.toFloat() / resp.total else 0f
    LaCard(accent = gold) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${resp.got}",
                color = brand,
                fontSize = 34.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "из ${resp.total} ${plural(resp.total, "награды", "наград", "наград")}",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // The subtitle switches on mine the same way as the heading in the list.
                Text(
                    if (resp.mine == 1) "Значки приходят сами, как только выполнено условие"
                    else "Что автор успел на площадке",
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // The value is passed as a lambda, which is the Material 3 form of determinate progress.
        LinearProgressIndicator(
            progress = { share },
            modifier = Modifier
                .fillMaxWidth()
                .height(7.dp)
                .clip(RoundedCornerShape(4.dp)),
            color = gold,
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
        )
    }
}

// ─── Элементы общей ленты ────────────────────────────────────────────

@Composable
internal fun NextGoalCard(item: AwardItem, onOpen: () -> Unit) {
    // Only the icon is clickable, not the whole card.
    LaCard(title = "Ближайшая цель", accent = brand) {
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            AwardIcon(item, size = 84.dp, modifier = Modifier.clickable(onClick = onOpen))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    item.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // The hint line is shown only when the hint contains non-whitespace text.
                if (item.hint.isNotBlank()) {
                    Text(
                        item.hint,
                        modifier = Modifier.padding(top = 4.dp),
                        color = brand,
                        fontSize = 13.5.sp,
                        lineHeight = 19.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The bar is shown only when need is above 1. A goal with need 1 is either done or
                // not, so it has nothing to count.
                if (item.need > 1) {
                    Spacer(Modifier.height(10.dp))
                    GoalBar(item)
                }
            }
        }
    }
}

/** Плитка полученного значка; свежие помечены «новое». */
@Composable
internal fun AwardTile(item: AwardItem, onClick: () -> Unit) {
    // A fixed 104dp width keeps tiles uniform in the row. The clip comes before clickable so the
    // ripple follows the rounded corners.
    Column(
        Modifier
            .width(104.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // TopEnd alignment places the "новое" pill over the icon's top-right corner. It is drawn
        // only when fresh == 1.
        Box(contentAlignment = Alignment.TopEnd) {
            AwardIcon(item, size = 76.dp)
            if (item.fresh == 1) {
                Text(
                    "новое",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(brand)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Long names wrap to at most two centred lines and then end with an ellipsis.
        Text(
            item.name,
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // The earned-date text is drawn only when it is not blank.
        if (item.at_text.isNotBlank()) {
            Text(item.at_text, modifier = Modifier.padding(top = 2.dp), color = muted, fontSize = 10.sp)
        }
    }
}

/** Цель, ещё не взятая: иконка, что от неё нужно и на каком она шаге. */
@Composable
internal fun GoalRow(item: AwardItem, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area around the content is also part of the
    // tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AwardIcon(item, size = 54.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                item.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            if (item.hint.isNotBlank()) {
                Text(
                    item.hint,
                    modifier = Modifier.padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp
                )
            }
            // Uses the same rule as NextGoalCard: a progress bar only for goals whose need is
            // above 1.
            if (item.need > 1) {
                Spacer(Modifier.height(7.dp))
                GoalBar(item)
            }
        }
    }
}

/** Полоса прогресса к цели и счёт «N из M». */
@Composable
private fun GoalBar(item: AwardItem) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The server's progress value is clamped to the range 0 to 1. The count text next to the
        // bar uses have and need instead, so the bar and the numbers come from separate fields.
        LinearProgressIndicator(
            progress = { item.progress.coerceIn(0f, 1f) },
            modifier = Modifier
                .weight(1f)
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp)),
            color = brand,
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
        )
        Spacer(Modifier.width(8.dp))
        // fmtNum groups the digits of numbers from 10000 up. For example, 12500 reversed is
        // "00521", which chunks into "005" and "21", joins with a no-break space and reverses back
        // to "12 500".
        Text(
            "${fmtNum(item.have)} из ${fmtNum(item.need)}",
            color = muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/**
 * Иконка значка с сохранением её пропорций; без картинки — стандартная медаль.
 */
@Composable
private fun AwardIcon(item: AwardItem, size: Dp, modifier: Modifier = Modifier) {
    // The width-to-height ratio comes from the server's icon dimensions. For example, 200 by 100
    // gives 2, so the box is half as tall as it is wide. A zero or negative dimension falls back
    // to a square.
    val ratio = if (item.icon_w > 0 && item.icon_h > 0) {
        item.icon_w.toFloat() / item.icon_h
    } else {
        1f
    }
    // The width is fixed first, and aspectRatio then derives the height from it.
    Box(
        modifier
            .width(size)
            .aspectRatio(ratio),
        contentAlignment = Alignment.Center
    ) {
        // With a blank icon URL, a vector medal is drawn instead, gold for an earned badge and
        // muted otherwise.
        if (item.icon.isNotBlank()) {
            // Fit scales the whole image to lie inside the box without cropping.
            AsyncImage(
                model = item.icon,
                contentDescription = item.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            Icon(
                Icons.Filled.MilitaryTech,
                null,
                Modifier.fillMaxSize(),
                if (item.done == 1) gold else muted
            )
        }
    }
}

/** Числа от 10 000 — с разбиением на разряды неразрывным пробелом. */
private fun fmtNum(n: Int): String =
    if (n < 10000) "$n" else "$n".reversed().chunked(3).joinToString("\u00A0").reversed()

// ─── Описание значка ─────────────────────────────────────────────────

@Composable
private fun AwardDialog(item: AwardItem, onOpenWeb: (String, String) -> Unit, onClose: () -> Unit) {
    // The diploma button exists only when diploma == 1 and diploma_url is not blank. Otherwise the
    // dismiss slot is null and only "Закрыть" is shown.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Закрыть") } },
        dismissButton = if (item.diploma == 1 && item.diploma_url.isNotBlank()) {
            {
                // The page is opened before onClose clears the picked item, so the dialog closes
                // after the navigation has been requested.
                TextButton(onClick = {
                    onOpenWeb(item.diploma_url, "Диплом")
                    onClose()
                }) { Text("Диплом") }
            }
        } else null,
        icon = { AwardIcon(item, size = 96.dp) },
        title = {
            Text(
                item.name,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )
        },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The description is always drawn, even when about is empty.
                Text(
                    item.about,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.5.sp,
                    lineHeight = 19.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(10.dp))
                // An earned badge shows "Получена", followed by its date when at_text is not
                // blank. An unearned one shows the hint and the same progress rule as the goal
                // rows.
                when {
                    item.done == 1 -> Text(
                        if (item.at_text.isNotBlank()) "Получена ${item.at_text}" else "Получена",
                        color = gold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    else -> {
                        if (item.hint.isNotBlank()) {
                            Text(
                                item.hint,
                                color = brand,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }
                        if (item.need > 1) {
                            Spacer(Modifier.height(10.dp))
                            GoalBar(item)
                        }
                    }
                }
            }
        }
    )
}
