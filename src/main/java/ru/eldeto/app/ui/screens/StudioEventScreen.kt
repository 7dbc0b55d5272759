/*
 * Shows the detail screen for one studio event (a meeting or broadcast). StudioEventScreen loads
 * the event and its questions through BookApi, then shows a spinner, an error view or EventBody.
 * EventBody draws the cover, a status badge, a per-second countdown, the room button, stats, the
 * host, participants and questions, plus an input that posts a question. Reloading works through a
 * single retry counter: the error view and EventBody's onReload both increment it, which restarts
 * the loading effect. The small helpers below only format status, countdown, date and stream type
 * for display.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.StudioEventFull
import ru.eldeto.app.data.StudioParticipant
import ru.eldeto.app.data.StudioQuestion
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

// Карточка встречи/эфира: обложка + статус + таймер/live-индикатор,
// ведущий (переход в профиль), список участников, вопросы с донатами + поле вопроса, кнопка
// входа в комнату эфира.
@Composable
fun StudioEventScreen(
    eventId: Int,
    onEnterRoom: (Int) -> Unit,
    onOpenAuthor: (Int) -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit,
) {
    var event by remember { mutableStateOf<StudioEventFull?>(null) }
    var questions by remember { mutableStateOf<List<StudioQuestion>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only a trigger: incrementing it changes a key of the LaunchedEffect below, so the load runs
    // again; its value has no other meaning.
    var retry by remember { mutableStateOf(0) }
    // Keyed on eventId and retry, so a change to either cancels any load still running and starts
    // a new one; loading and error are reset first so the spinner shows again.
    LaunchedEffect(eventId, retry) {
        loading = true; error = null
        runCatching {
            // A missing event is turned into an exception so it takes the same onFailure path as a
            // network error and ends in the error view.
            val e = BookApi.studioEvent(eventId).event ?: throw IllegalStateException("Встреча не найдена")
            // A failed questions request is swallowed into an empty list, so the event still opens
            // and only the discussion shows as empty.
            val qs = runCatching { BookApi.studioQuestions(eventId).questions }.getOrElse { emptyList() }
            e to qs
        }.onSuccess { (e, qs) -> event = e; questions = qs; loading = false }
            .onFailure { error = friendlyError(it); loading = false }
    }
    // The header stays fixed while the area below switches between the three states.
    Column(Modifier.fillMaxSize()) {
        BrandHeader("Встреча", onBack)
        when {
            loading -> CenterLoading()
            // The error view's retry simply bumps the counter and reruns the effect above.
            error != null -> ErrorView(error!!) { retry++ }
            // loading is checked first, so every reload (including after a question is sent) swaps
            // EventBody out for the spinner; EventBody's remembered draft, busy flag and scroll
            // position start fresh when it returns.
            event != null -> EventBody(event!!, questions, onEnterRoom, onOpenAuthor, onLogin) { retry++ }
        }
    }
}

/**
 * Renders a loaded event and the question input; onReload is the caller's retry increment, used
 * after a question is posted so the list is fetched again from the server.
 */
@Composable
private fun EventBody(
    event: StudioEventFull,
    questions: List<StudioQuestion>,
    onEnterRoom: (Int) -> Unit,
    onOpenAuthor: (Int) -> Unit,
    onLogin: () -> Unit,
    onReload: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val tap = rememberTapFeedback()
    // Read while composing; the send handler uses the value captured in that composition.
    val loggedIn = Session.loggedIn
    var draft by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Тиковый таймер для обратного отсчёта (раз в секунду).
    var nowSec by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Runs until EventBody leaves composition; each tick updates nowSec, which recomposes
    // TimerCard so the countdown moves once a second.
    LaunchedEffect(Unit) { while (true) { delay(1000); nowSec = System.currentTimeMillis() / 1000 } }

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the scrolling part whatever height the input row leaves, so the input
        // stays pinned at the bottom while the content scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Обложка 16:9 с градиент-оверлеем и статус-пилюлей.
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
                CoverImage(event.cover, event.title, Modifier.fillMaxSize())
                // The overlay darkens toward the bottom so the white title drawn over the cover
                // stays readable on any image.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(listOf(Color(0x22000000), Color(0xCC000000)))
                    )
                )
                StatusBadge(event.status, Modifier.align(Alignment.TopStart).padding(12.dp))
                Text(
                    event.title,
                    Modifier.align(Alignment.BottomStart).padding(14.dp),
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                )
            }

            // Таймер / состояние эфира.
            TimerCard(event, nowSec)

            // Кнопка входа в комнату эфира.
            val (cta, ctaEnabled) = when (event.status) {
                "live" -> "Войти в эфир" to true
                "ended" -> "Смотреть запись" to true
                else -> if (event.can_start == 1) "Начать эфир" to true else "Ожидание эфира" to false
            }
            // Label and enabled state come from the status: "live" and "ended" are always enabled,
            // and any other status counts as upcoming and is enabled only when can_start == 1 (for
            // example can_start 0 gives the disabled "Ожидание эфира"). All enabled cases call the
            // same onEnterRoom with the event id.
            Button(
                onClick = { tap(); onEnterRoom(event.id) },
                enabled = ctaEnabled,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = when (event.status) {
                        "live" -> brand; "ended" -> muted; else -> accent
                    },
                ),
            ) {
                // Play icon for a recording, camera icon for every other status, matching the
                // label chosen above.
                Icon(
                    if (event.status == "ended") Icons.Filled.PlayArrow else Icons.Filled.Videocam,
                    null, Modifier.size(20.dp), tint = Color.White,
                )
                Text("  $cta", color = Color.White, fontWeight = FontWeight.Bold)
            }

            // Соц-сигналы.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                StatChip(Icons.Filled.Groups, "${event.participants_count}", "участников", Modifier.weight(1f))
                StatChip(Icons.Filled.Visibility, "${event.viewers}", "онлайн", Modifier.weight(1f))
                // The kopeck total is divided by 100 before the rouble sign, e.g. 150000 is shown
                // as "1500 ₽".
                StatChip(Icons.Filled.VolunteerActivism, "${event.donations_kop / 100} ₽", "донаты", Modifier.weight(1f))
            }

            // Ведущий.
            HostCard(event, onOpenAuthor)

            // isNotBlank also skips a description made only of whitespace, so no empty "О встрече"
            // heading appears.
            if (event.description.isNotBlank()) {
                Text("О встрече", Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                Text(event.description, Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }

            // Участники.
            if (event.participants.isNotEmpty()) {
                Text("Участники", Modifier.padding(start = 16.dp, top = 14.dp, bottom = 6.dp),
                    color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                // Only reached when the list has at least one participant.
                ParticipantsStrip(event.participants)
            }

            // Вопросы.
            Text(
                "Обсуждение" + if (questions.isNotEmpty()) " (${questions.size})" else "",
                Modifier.padding(start = 16.dp, top = 16.dp, bottom = 6.dp),
                color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold,
            )
            // The count in the heading above and this placeholder both depend on the list being
            // empty, so they always agree.
            if (questions.isEmpty()) {
                Text(
                    "Пока нет вопросов. Задайте первый!",
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    color = muted, fontSize = 13.sp,
                )
            } else {
                // Questions are composed all at once inside the scroll column, not lazily, so the
                // whole list is laid out on each recomposition.
                for (q in questions) QuestionRow(q)
            }
            Spacer(Modifier.height(12.dp))
        }

        // Поле вопроса.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The field grows to at most three lines; the send button next to it is the only path
            // that posts the text.
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.weight(1f),
                placeholder = {
                    Text("Вопрос ведущему…")
                },
                singleLine = false,
                maxLines = 3,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                shape = RoundedCornerShape(22.dp),
            )
            // Disabled for a blank draft or while a send is in flight. A guest tapping it is sent
            // to onLogin and the draft is kept for later.
            IconButton(
                enabled = draft.isNotBlank() && !busy,
                onClick = {
                    if (!loggedIn) { onLogin(); return@IconButton }
                    val txt = draft.trim()
                    if (txt.isNotEmpty()) {
                        // The trimmed text is what gets sent; the non-empty check repeats the
                        // enabled condition against the trimmed value.
                        tap()
                        // Set before the coroutine starts, so the button is disabled at once and a
                        // second tap cannot post the same question twice.
                        busy = true
                        scope.launch {
                            // On failure the draft is kept, nothing reloads and a toast says why.
                            // busy is reset in both cases.
                            runCatching { BookApi.studioAsk(event.id, txt) }
                                .onSuccess { draft = ""; onReload() }
                                .onFailure { if (it is CancellationException) throw it; ctx.toast(friendlyError(it)) }
                            // Runs after both success and failure, so the button becomes usable
                            // again in either case.
                            busy = false
                        }
                    }
                },
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = brand)
            }
        }
    }
}

/**
 * Maps a status string to a coloured label; any value other than "live" or "ended" shows "СКОРО"
 * in the accent colour.
 */
@Composable
internal fun StatusBadge(status: String, modifier: Modifier = Modifier) {
    val (label, color) = when (status) {
        "live" -> "● В ЭФИРЕ" to brand
        "ended" -> "ЗАПИСЬ" to Color(0xFF555555)
        else -> "СКОРО" to accent
    }
    Text(
        label,
        modifier.clip(RoundedCornerShape(8.dp)).background(color)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold,
    )
}

@Composable
private fun TimerCard(event: StudioEventFull, nowSec: Long) {
    // Both values are in seconds, nowSec being the current time divided by 1000, so the difference
    // is the seconds left before the start.
    val untilStart = event.starts_ts - nowSec
    // Status wins over time: a live or ended event never shows a countdown. An upcoming event
    // whose start has passed (untilStart ≤ 0) shows "Вот-вот начнётся" instead of a negative
    // value.
    val headline = when {
        event.status == "live" -> "Идёт прямо сейчас" to "Подключайтесь к эфиру"
        event.status == "ended" -> "Встреча завершена" to "Доступна запись"
        // For example untilStart = 3725 gives "1ч 2м" via fmtCountdown.
        untilStart > 0 -> fmtCountdown(untilStart) to "до начала эфира"
        else -> "Вот-вот начнётся" to "ведущий готовит эфир"
    }
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(brand.copy(alpha = 0.10f))
            .padding(14.dp),
    ) {
        // Only a live event gets the headline in the brand colour.
        Text(headline.first, color = if (event.status == "live") brand else MaterialTheme.colorScheme.onSurface,
            fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text(headline.second, Modifier.padding(top = 2.dp), color = muted, fontSize = 13.sp)
        // The schedule line (date, length, stream type) is hidden once the event has ended.
        if (event.status != "ended") {
            Text(
                "${fmtStudioDate(event.scheduled_at)} · ${event.duration_min} мин · ${streamLabel(event.stream_type)}",
                Modifier.padding(top = 6.dp), color = muted, fontSize = 12.sp,
            )
        }
    }
}

/**
 * One equal-width tile (weight is passed in by the caller) with an icon, a bold value and a
 * caption.
 */
@Composable
private fun StatChip(icon: ImageVector, value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = brand)
        Text(value, Modifier.padding(top = 3.dp), color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = muted, fontSize = 11.sp)
    }
}

/**
 * The whole card is clickable, but it navigates only when the host id is positive, so a card
 * without a real host id does nothing on tap.
 */
@Composable
private fun HostCard(event: StudioEventFull, onOpenAuthor: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
            .clickable { if (event.host.id > 0) onOpenAuthor(event.host.id) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an avatar URL a circle with the first character of the name is drawn; an empty
        // name leaves that circle blank.
        if (event.host.avatar.isNotEmpty()) {
            AsyncImage(
                event.host.avatar, event.host.name,
                Modifier.size(48.dp).clip(CircleShape), contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(brand.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(event.host.name.take(1), color = brand, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Ведущий", color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(event.host.name, color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
                if (event.host.verified == 1) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Filled.Verified, null, Modifier.size(16.dp), tint = brand)
                }
            }
        }
        // A static hint; the click handler lives on the whole Row, not on this text.
        Text("профиль →", color = brand, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws up to eight overlapping avatars followed by a "+N" counter for the rest.
 */
@Composable
private fun ParticipantsStrip(list: List<StudioParticipant>) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // take(8) keeps the first eight in list order; a shorter list is shown whole.
        val shown = list.take(8)
        for ((i, p) in shown.withIndex()) {
            // Each avatar moves 8dp further left than the one before it (index 7 moves −56dp), so
            // they overlap. offset does not change layout size, so the Row still reserves the full
            // width of each avatar.
            Box(Modifier.offset(x = (i * -8).dp)) {
                if (p.avatar.isNotEmpty()) {
                    AsyncImage(
                        p.avatar, p.name,
                        Modifier.size(36.dp).clip(CircleShape)
                            .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(
                        Modifier.size(36.dp).clip(CircleShape)
                            .background(brand.copy(alpha = 0.2f))
                            .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(p.name.take(1), color = brand, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // Shown only when more than eight exist, so exactly eight are drawn and the −56dp offset
        // matches the last avatar's shift. For example twelve participants give "+4".
        if (list.size > shown.size) {
            // Хвост списка: счётчик остальных (в одной строке со смещением).
            Text(
                "  +${list.size - shown.size}",
                Modifier.offset(x = (-56).dp),
                color = muted, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * One question: avatar or initial, author name, an optional donation badge and the text.
 */
@Composable
private fun QuestionRow(q: StudioQuestion) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 7.dp)) {
        if (q.user.avatar.isNotEmpty()) {
            AsyncImage(
                q.user.avatar, q.user.name,
                Modifier.size(34.dp).clip(CircleShape), contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                Modifier.size(34.dp).clip(CircleShape).background(brand.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(q.user.name.take(1), color = brand, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(q.user.name, color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The badge appears only for a positive donation, with kopecks divided by 100 as
                // in the stats row.
                if (q.donate_kop > 0) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "☕ ${q.donate_kop / 100} ₽",
                        Modifier.clip(RoundedCornerShape(6.dp))
                            .background(accent.copy(alpha = 0.13f))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            Text(q.text, Modifier.padding(top = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        }
    }
}

/**
 * Formats a positive number of seconds as days, hours, minutes and, under one hour, seconds; zero
 * or less gives "вот-вот".
 */
private fun fmtCountdown(sec: Long): String {
    if (sec <= 0) return "вот-вот"
    // Each unit is the remainder of the next larger one: 90061 gives d=1, h=1, m=1, s=1.
    val d = sec / 86400; val h = (sec % 86400) / 3600; val m = (sec % 3600) / 60; val s = sec % 60
    val sb = StringBuilder()
    if (d > 0) sb.append("${d}д ")
    // Hours are printed whenever days are, even when zero, so a value over one day always has a
    // day, hour and minute part ("1д 0ч 5м").
    if (d > 0 || h > 0) sb.append("${h}ч ")
    sb.append("${m}м")
    // Seconds appear only under one hour: 125 gives "2м 5с", while 3725 gives "1ч 2м".
    if (d == 0L && h == 0L) sb.append(" ${s}с")
    return sb.toString()
}

/**
 * Reads fixed positions of a "YYYY-MM-DD HH:MM…" string and returns "DD.MM HH:MM". A string
 * shorter than 16 characters is returned unchanged, and separators are not checked.
 */
internal fun fmtStudioDate(s: String): String =
    if (s.length >= 16) "${s.substring(8, 10)}.${s.substring(5, 7)} ${s.substring(11, 16)}" else s

/**
 * Maps a stream type to a phrase for the schedule line; unknown or empty types fall back to the
 * generic "эфир".
 */
private fun streamLabel(t: String): String = when (t) {
    "youtube" -> "трансляция YouTube"
    "vk" -> "трансляция VK"
    "mesh" -> "живой эфир"
    "jitsi" -> "видеовстреча"
    else -> "эфир"
}
