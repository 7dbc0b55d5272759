/*
 * Shows the writing courses available to a signed-in user. CoursesScreen follows the session
 * token, loads course cards with BookApi.kursList inside a LaunchedEffect keyed on the token and a
 * retry counter, and shows one of five states: login offer, loading, error, empty, or list. The
 * list opens with FreeBanner only when every card is free, then draws each KursCard with
 * CourseCard, which reports a tap through onOpenCourse with the card's id. KursyLoginOffer covers
 * both the missing-token case and the expired-session case, each with its own text.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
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
import ru.eldeto.app.data.KursCard
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

/**
 * Owns all screen state in remembered variables. onOpenCourse receives the tapped course id,
 * onLogin is called from the login offer, and onBack is passed to BrandHeader.
 */
@Composable
fun CoursesScreen(
    onOpenCourse: (Int) -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit,
) {
    // Changes to the session token restart the loading effect, so signing in from the offer loads
    // the list without a manual retry.
    val token by Session.token.collectAsState()
    var courses by remember { mutableStateOf<List<KursCard>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var authRequired by remember { mutableStateOf(false) }
    // A pure trigger: ErrorView increments it, which reruns the effect even when the token has not
    // changed.
    var retry by remember { mutableIntStateOf(0) }

    // Список курсов требует токен. Без токена
    // не зовём API — экран сразу уходит в оффер «войдите, чтобы пройти курс».
    LaunchedEffect(token, retry) {
        val t = token
        // With no token, nothing is requested and loading is cleared. The first branch of the when
        // below shows the login offer ahead of every other state anyway.
        if (t.isNullOrEmpty()) {
            loading = false
            return@LaunchedEffect
        }
        // Clears the previous run's outcome before a new request. Without resetting authRequired,
        // a stale expired-session offer would stay on screen after a fresh login.
        loading = true; error = null; authRequired = false
        // runCatching also catches CancellationException, so onFailure rethrows it; otherwise a
        // token change or leaving the screen would be shown as an error.
        runCatching { BookApi.kursList() }
            .onSuccess { r ->
                loading = false
                // Сессия истекла — снова предлагаем войти.
                if (r.error?.code == "auth") {
                    // The error code "auth" is checked before r.ok, so an expired session shows
                    // the login offer rather than the generic error view.
                    authRequired = true
                } else if (!r.ok) {
                    // ifBlank turns an empty or whitespace-only server message into null, so the
                    // fixed fallback text is used; a message of " " therefore shows the fallback.
                    error = r.error?.msg?.ifBlank { null } ?: "Не удалось получить список курсов"
                } else {
                    // The list is replaced only on success. After a failed reload the old list
                    // stays in state, but the error branch is drawn ahead of it.
                    courses = r.courses
                }
            }
            .onFailure { if (it is CancellationException) throw it; error = it.friendlyError(); loading = false }
    }

    Column(Modifier.fillMaxSize()) {
        BrandHeader("Курсы писательства", onBack)

        // Branch order sets priority: login offer, then loading, then error, then empty, then the
        // list.
        when {
            token.isNullOrEmpty() || authRequired ->
                KursyLoginOffer(
                    if (authRequired) "Сессия истекла. Войдите заново, чтобы продолжить курс"
                    else "Войдите, чтобы пойти по курсу: занятия, разборы работ и сертификат — бесплатно",
                    onLogin,
                )
            loading -> CenterLoading()
            // The !! is needed because a delegated var cannot be smart-cast after the null check.
            error != null -> ErrorView(error!!) { retry++ }
            courses.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
                Text("Курсы готовятся. Загляните чуть позже.", color = muted)
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Общий понятный банер «всё бесплатно» — одно место для всех курсов.
                if (courses.all { it.free == 1 }) {
                    // The banner is an extra first item, so it scrolls with the cards. all is true
                    // on an empty list, but the list is non-empty in this branch.
                    item { FreeBanner(courses) }
                }
                // Course ids are used as stable item keys and must be unique within the list, as
                // LazyColumn rejects duplicate keys.
                items(courses, key = { it.id }) { c ->
                    CourseCard(c) { onOpenCourse(c.id) }
                }
            }
        }
    }
}

/** Банер «курсы бесплатны целиком». */
@Composable
private fun FreeBanner(courses: List<KursCard>) {
    // A lesson count is only named when there is exactly one course. With two or more courses,
    // singleOrNull gives null, lessons becomes 0, and the text says "Все занятия".
    val first = courses.singleOrNull()
    val lessons = first?.lessons_count ?: 0
    // For a count above zero, the number is followed by the word form plural picks from the three
    // supplied forms; zero or a missing count falls back to the generic phrase.
    val lessonsPhrase = if (lessons > 0) "$lessons ${plural(lessons, "занятие", "занятия", "занятий")}" else "Все занятия"
    // The title switches between singular and plural only by the number of courses passed in.
    LaCard(
        accent = accent,
        title = if (courses.size == 1) "Курс бесплатный целиком" else "Курсы бесплатные целиком",
    ) {
        Text(
            "$lessonsPhrase, разбор ваших работ и сертификат в конце. " +
                "Платить не нужно нигде: ни за занятия, ни за разбор, ни за сертификат. " +
                "Карту при записи не спрашиваем.",
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 19.sp,
        )
    }
}

/**
 * Draws one course card. Tapping anywhere on the card and tapping its button both call onClick.
 */
@Composable
private fun CourseCard(c: KursCard, onClick: () -> Unit) {
    // The whole-card click fires tap feedback before onClick; the button below calls onClick
    // directly without it.
    val tap = rememberTapFeedback()
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 9.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable { tap(); onClick() },
    ) {
        // The 16:9 header uses the brand gradient as its background, under either the cover image
        // or the fallback school icon when cover is blank.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(brandGradient), contentAlignment = Alignment.TopStart) {
            if (c.cover.isNotBlank()) {
                AsyncImage(model = c.cover, contentDescription = c.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            } else {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Icon(Icons.Filled.School, null, tint = Color.White.copy(alpha = 0.9f), modifier = Modifier.size(44.dp))
                }
            }
            // A transparent-to-dark vertical overlay is drawn over the picture so the white title
            // and badges stay readable on light covers.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.45f)))))
            // Слева — бесплатность либо цена.
            if (c.free == 1) {
                // Free courses get this badge instead of a price, even if a price string is also
                // set.
                Text(
                    "Бесплатно целиком",
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.align(Alignment.TopStart).padding(10.dp)
                        .background(accent, RoundedCornerShape(20.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            } else if (c.price.isNotBlank()) {
                // A price badge appears only for non-free courses with a non-blank price; the text
                // is shown as given, followed by the ruble sign.
                Text(
                    "${c.price} ₽",
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.align(Alignment.TopStart).padding(10.dp)
                        .background(brand, RoundedCornerShape(20.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
            // Уровень — справа (слева бесплатность/цена).
            if (c.level_label.isNotBlank()) {
                // The level badge sits at the top end, so it cannot overlap the free or price
                // badge at the top start.
                Text(
                    c.level_label,
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.TopEnd).padding(10.dp)
                        .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
            // The title is capped at two lines with an ellipsis so it stays inside the bottom of
            // the 16:9 header.
            Text(
                c.title,
                color = Color.White,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 17.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
                modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 14.dp, vertical = 12.dp),
            )
        }
        Column(Modifier.padding(14.dp)) {
            if (c.summary.isNotBlank()) {
                Text(c.summary, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 19.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The lesson pill is always shown, so a course with zero lessons still displays a
                // count of 0.
                LaPill("${c.lessons_count} ${plural(c.lessons_count, "занятие", "занятия", "занятий")}", brand)
                if (c.cert_on == 1) { Spacer(Modifier.size(6.dp)); LaPill("Сертификат", gold) }
                if (c.students > 0) { Spacer(Modifier.size(6.dp)); LaPill("${c.students} ${plural(c.students, "ученик", "ученика", "учеников")}", muted) }
            }
            // Мои курсы: прогресс на карточке + явное «в процессе / пройден».
            if (c.in_progress == 1) {
                Spacer(Modifier.height(12.dp))
                // Progress is clamped to 0..100 before being scaled to a fraction: 35 becomes 0.35
                // and 140 becomes 1.0. The caption below shows the raw percentage unclamped.
                LinearProgressIndicator(
                    progress = { c.progress.coerceIn(0, 100) / 100f },
                    modifier = Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(6.dp)),
                    color = accent,
                    trackColor = muted.copy(alpha = 0.18f),
                )
                Text(
                    "Пройдено ${c.lessons_done} из ${c.lessons_count} · ${c.progress}%",
                    fontSize = 12.sp,
                    color = muted,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // Checked separately from in_progress, so a card with both flags set shows the
            // progress bar and the completed label.
            if (c.finished == 1) {
                Spacer(Modifier.height(8.dp))
                Text("Курс пройден", fontSize = 12.5.sp, color = accent, fontWeight = FontWeight.Bold)
            }
            c.teacher?.let {
                Spacer(Modifier.height(8.dp))
                Text("Куратор: ${it.name}", fontSize = 12.sp, color = muted)
            }
            Spacer(Modifier.height(12.dp))
            // The colour depends only on in_progress, so a finished course that is also marked in
            // progress gets the accent colour.
            Button(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (c.in_progress == 1) accent else brand),
            ) {
                // Label precedence is finished, then in_progress, then free. For example, finished
                // = 1 with free = 1 shows "Открыть курс".
                Text(
                    when {
                        c.finished == 1 -> "Открыть курс"
                        c.in_progress == 1 -> "Продолжить"
                        c.free == 1 -> "Начать бесплатно"
                        else -> "Записаться"
                    },
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Centred prompt with a single login button; the caller chooses the text for a missing token or an
 * expired session.
 */
@Composable
private fun KursyLoginOffer(text: String, onLogin: () -> Unit) {
    Box(Modifier.fillMaxSize(), Alignment.Center) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.School, null, tint = brand, modifier = Modifier.size(56.dp))
            Text(
                text,
                color = muted,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 12.dp, bottom = 16.dp),
            )
            // Only calls onLogin. Once a token appears, the screen's effect reloads the list on
            // its own.
            Button(onClick = onLogin, colors = ButtonDefaults.buttonColors(containerColor = brand)) {
                Text("Войти")
            }
        }
    }
}
