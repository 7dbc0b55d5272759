/*
 * Shows one course to a signed-in user. A LaunchedEffect keyed on the course id, the session token
 * and a retry counter loads the course through BookApi.kursGet. The result then picks a login
 * offer, a spinner, an error view or the scrolling course page. The page is built from private
 * blocks (hero, questionnaire offer, schedule, lesson rows, certificate), and all of them read the
 * same KursGetResp. Enrolling, toggling the schedule and requesting a certificate each run in a
 * coroutine with their own busy flag. When the call does not throw, each of them bumps the retry
 * counter, so the course is fetched again and every block redraws from the new reply.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.launch
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.KursGetResp
import ru.eldeto.app.data.KursLessonRow
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

/**
 * Экран курса: шапка с обложкой и прогрессом, запись на курс, переход к следующему
 * занятию, оффер анкеты, описание, расписание, список занятий и сертификат.
 *
 * Гостю и при истёкшей сессии (error.code == "auth") показывается предложение войти.
 */
@Composable
fun CourseScreen(
    courseId: Int,
    onOpenLesson: (Int) -> Unit,  // id занятия
    onOpenAnketa: () -> Unit,
    onOpenWeb: (url: String, title: String) -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit,
) {
    // Collected as state so that signing in or out recomposes the screen. Because token is also an
    // effect key, the change reruns the load.
    val token by Session.token.collectAsState()
    // This scope is tied to the composition, so enrollment coroutines launched here are cancelled
    // when the screen leaves.
    val scope = rememberCoroutineScope()
    // Feedback callback invoked before most actions and navigations on this screen.
    val tap = rememberTapFeedback()

    // Holds the last successfully loaded reply. It is not cleared when a reload starts or fails,
    // but the loading and error branches hide it while either applies.
    var kurs by remember { mutableStateOf<KursGetResp?>(null) }
    // Starts true so a signed-in user sees the spinner on the first frame instead of an empty
    // page.
    var loading by remember { mutableStateOf(true) }
    // A non-null value switches the body to ErrorView.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Set only when the server answers with error code "auth". It switches the screen to the
    // expired-session version of the login offer.
    var authRequired by remember { mutableStateOf(false) }
    // Reload counter: any increment restarts the LaunchedEffect below. The error view, enrollment,
    // schedule and certificate actions all bump it.
    var retry by remember { mutableIntStateOf(0) }

    var busy by remember { mutableStateOf(false) }       // запись на курс
    // Holds only the text of a failed enrollment call. It is cleared on each new press and shown
    // under the hero.
    var enrollMessage by remember { mutableStateOf("") }

    // A change to the course id, the token or retry cancels a running load and starts a new one.
    LaunchedEffect(courseId, token, retry) {
        // Guest path: no request is made, and loading is dropped so nothing spins behind the login
        // offer.
        if (token.isNullOrEmpty()) {
            loading = false   // гость — показываем предложение войти
            return@LaunchedEffect
        }
        // Flags are reset before each request so an earlier error or auth state does not outlive a
        // retry.
        loading = true; loadError = null; authRequired = false
        // runCatching turns network or parsing exceptions into onFailure instead of letting them
        // escape the effect.
        runCatching { BookApi.kursGet(courseId) }
            .onSuccess { resp ->
                loading = false
                // Checked in priority order: an auth error wins even if other fields are set;
                // next, a reply with ok and a course is stored; anything else becomes an error
                // message. Example: ok is true, course is null and error.msg is blank, so
                // loadError becomes "Курс не открылся".
                if (resp.error?.code == "auth") authRequired = true
                else if (resp.ok && resp.course != null) kurs = resp
                else loadError = resp.error?.msg?.takeIf { it.isNotBlank() } ?: "Курс не открылся"
            }
            .onFailure { e ->
                loadError = friendlyError(e)
                // loading also drops on failure; without this the spinner would stay up.
                loading = false
            }
    }

    Column(Modifier.fillMaxSize()) {
        // The title falls back to "Курс" until a course with a non-blank title is loaded.
        BrandHeader(
            kurs?.course?.title?.takeIf { it.isNotBlank() } ?: "Курс",
            onBack,
        )

        // Checked before loading and errors, so a guest or an expired session never sees the
        // spinner or the error view. return@Column ends the outer Column's content right after the
        // offer.
        if (token.isNullOrEmpty() || authRequired) {
            KursLoginOffer(
                message = if (authRequired) "Сессия истекла. Войдите заново, чтобы продолжить курс"
                else "Войдите, чтобы пойти по курсу — он бесплатный целиком",
                onLogin = onLogin,
            )
            return@Column
        }

        when {
            loading -> CenterLoading()
            // Retry only bumps the counter; the effect does the actual reload.
            loadError != null -> ErrorView(loadError!!, { retry++ })
            else -> {
                // Both guards stop drawing the page when no reply or course is stored, leaving
                // just the header.
                val r = kurs ?: return@Column
                val course = r.course ?: return@Column
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    CourseHero(r)
                    if (enrollMessage.isNotBlank()) {
                        // Shown only after a failed enrollment, until the next press clears it.
                        Text(
                            enrollMessage,
                            color = accent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        )
                    }

                    // Запись на курс.
                    if (course.enrolled == 0 && r.access.teacher == 0) {
                        // Shown only when the user is not enrolled and access.teacher is 0. The
                        // busy check ignores taps while a request runs, and busy is reset after
                        // the call whatever its outcome. A call that does not throw bumps retry;
                        // the reply of kursEnroll is not inspected, and the reloaded course
                        // decides whether this button stays.
                        Button(
                            onClick = {
                                if (busy) return@Button
                                busy = true; enrollMessage = ""; tap()
                                scope.launch {
                                    runCatching { BookApi.kursEnroll(courseId) }
                                        .onSuccess { retry++ }
                                        .onFailure { enrollMessage = friendlyError(it) }
                                    busy = false
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = brand),
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp).height(50.dp),
                        ) {
                            // The spinner replaces the label while busy, so the button keeps its
                            // size.
                            if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                            else Text(
                                if (course.free == 1) "Записаться бесплатно" else "Записаться",
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }

                    // Следующее занятие.
                    if (r.next_lesson > 0) {
                        // The button appears only when next_lesson is a positive id. Its label
                        // depends on completed lessons, not on next_lesson: done = 0 gives "Начать
                        // первое занятие", and done = 3 gives "Продолжить занятие".
                        val started = r.progress.done > 0
                        Button(
                            onClick = { tap(); onOpenLesson(r.next_lesson) },
                            colors = ButtonDefaults.buttonColors(containerColor = accent),
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp).height(50.dp),
                        ) {
                            Icon(Icons.Filled.PlayCircleFilled, null,
                                modifier = Modifier.size(20.dp), tint = Color.White)
                            // The leading spaces in both labels make the gap after the icon.
                            Text(
                                if (started) "  Продолжить занятие" else "  Начать первое занятие",
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }

                    // Оффер анкеты до первого занятия.
                    if (r.anketa_need == 1) AnketaOffer(onOpenAnketa)

                    // Что внутри.
                    if (course.summary.isNotBlank() || course.descr.isNotBlank()) {
                        // The card appears when at least one of summary or descr is non-blank.
                        LaCard(title = "Что внутри") {
                            if (course.summary.isNotBlank()) {
                                Text(
                                    course.summary,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 13.5.sp,
                                    lineHeight = 20.sp,
                                )
                            }
                            if (course.descr.isNotBlank()) {
                                // The spacer separates the two texts only when both are present.
                                if (course.summary.isNotBlank()) {
                                    Spacer(Modifier.height(8.dp))
                                }
                                // descr is rendered through HtmlText, while summary above is plain
                                // Text.
                                HtmlText(course.descr, 14, MaterialTheme.colorScheme.onSurface)
                            }
                        }
                    }

                    // Расписание (только записанным).
                    CoursePlanBlock(r, courseId) { retry++ }

                    // Занятия.
                    LaListHeader("Занятия (${r.lessons.size})", brand)
                    // Each row gets a click handler that navigates only for open or completed
                    // lessons. LessonRow also disables the click for rows it treats as locked.
                    r.lessons.forEach { row ->
                        LessonRow(row, onOpen = {
                            if (row.open == 1 || row.done == 1) {
                                tap(); onOpenLesson(row.id)
                            }
                        })
                    }

                    // Сертификат (cert_on+enrolled).
                    CourseCertBlock(r, courseId, onOpenWeb) { retry++ }

                    // Bottom space so the last block is not flush with the edge when scrolled to
                    // the end.
                    Spacer(Modifier.height(28.dp))
                }
            }
        }
    }
}

// ── шапка курса ──

@Composable
private fun CourseHero(r: KursGetResp) {
    // Without a course nothing is drawn, including the progress card.
    val course = r.course ?: return
    // A fixed 16:9 frame; brandGradient fills it behind whatever image or icon is drawn on top.
    Box(
        Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(brandGradient),
    ) {
        // A blank cover shows a centred school icon instead of loading an image.
        if (course.cover.isNotBlank()) {
            AsyncImage(
                model = course.cover,
                contentDescription = course.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.School, null, modifier = Modifier.size(48.dp),
                    tint = Color.White.copy(alpha = 0.9f))
            }
        }
        // Нижний градиент для читаемости подписи.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f))),
            ),
        )
        // Box children paint in order. The dark bottom gradient therefore sits over the picture
        // and under this caption column, keeping the white text readable.
        Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The free badge appears only when free == 1.
                if (course.free == 1) {
                    Text(
                        "Бесплатно целиком",
                        modifier = Modifier
                            .background(accent, RoundedCornerShape(20.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                if (course.level_label.isNotBlank()) {
                    // This 6 dp spacer is added even without the free badge, which shifts the
                    // level chip slightly right.
                    Spacer(Modifier.size(6.dp))
                    Text(
                        course.level_label,
                        modifier = Modifier
                            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // Limited to three lines with an ellipsis so a long title stays inside the 16:9 frame.
            Text(
                course.title,
                color = Color.White,
                fontSize = 19.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // No curator line is drawn when teacher is null.
            course.teacher?.let {
                Text(
                    "Куратор: ${it.name}",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }

    // Прогресс (только записанным).
    if (course.enrolled == 1) {
        // The progress card sits below the hero and shows only for enrolled users.
        LaCard(accent = accent) {
            // plural picks the word form from total, not from done.
            Text(
                "Пройдено ${r.progress.done} из ${r.progress.total} " +
                        plural(r.progress.total, "занятия", "занятий", "занятий"),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            // pct is clamped, then scaled to a fraction: 45 gives 0.45, 130 gives 1.0, and a
            // negative value gives 0.
            LinearProgressIndicator(
                progress = { r.progress.pct.coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(6.dp)),
                color = accent,
                trackColor = muted.copy(alpha = 0.18f),
            )
        }
    }
}

// ── оффер анкеты ──

@Composable
private fun AnketaOffer(onOpenAnketa: () -> Unit) {
    // A stateless card; the button hands control straight to onOpenAnketa without tap feedback.
    LaCard(accent = gold, title = "Соберите свою карту") {
        Text(
            "Пара вопросов до первого занятия: что уже написано, что даётся труднее " +
                "всего и чего вы ждёте от курса. По ответам куратор собирает карту " +
                "ученика — и дальше курс идёт по ней, а не одинаково для всех. Две минуты, " +
                "одни галочки.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = onOpenAnketa,
            colors = ButtonDefaults.buttonColors(containerColor = gold),
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth().height(46.dp),
        ) {
            Text("Заполнить анкету", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

// ── расписание (поток) ──

@Composable
private fun CoursePlanBlock(r: KursGetResp, courseId: Int, onChanged: () -> Unit) {
    // The block renders only for a loaded course the user is enrolled in. Both checks return
    // before any state is remembered.
    val course = r.course ?: return
    if (course.enrolled != 1) return
    val scope = rememberCoroutineScope()
    val tap = rememberTapFeedback()
    // busy and err are local to this block and independent of the enrollment state in
    // CourseScreen.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    val plan = r.plan

    LaCard(title = "Расписание") {
        // An active plan means plan.active == 1; a null plan or any other value falls through to
        // the pitch text. Example: text "по пятницам" with a blank next_text gives "Занимаемся по
        // пятницам." and no second sentence.
        if (plan != null && plan.active == 1) {
            Text(
                "Занимаемся ${plan.text}." +
                        (if (plan.next_text.isNotBlank()) " Ближайшее — ${plan.next_text}." else ""),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
            // The missed counter is hidden at zero.
            if (plan.missed > 0) {
                Text(
                    "Пропущено занятий: ${plan.missed}",
                    color = brand,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        } else {
            Text(
                "Два занятия в неделю — по вторникам и пятницам в 19:00, с напоминанием. " +
                    "Так курс доходят до конца, а не бросают на третьем занятии.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        }
        // The error from the last toggle call, cleared on the next press.
        if (err.isNotBlank()) {
            Text(err, color = brand, fontSize = 12.5.sp, modifier = Modifier.padding(top = 6.dp))
        }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = {
                if (busy) return@OutlinedButton
                busy = true; err = ""; tap()
                scope.launch {
                    // The flag sent is true when there is no active plan and false when there is
                    // one, so the same button both subscribes and unsubscribes. On success,
                    // onChanged makes CourseScreen bump retry and reload the course.
                    runCatching { BookApi.kursPlanSet(courseId, plan == null || plan.active != 1) }
                        .onSuccess { onChanged() }
                        .onFailure { err = friendlyError(it) }
                    busy = false
                }
            },
            colors = ButtonDefaults.outlinedButtonColors(contentColor = brand),
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth().height(44.dp),
        ) {
            // A spinner while busy; otherwise the label is chosen by the same active test as the
            // request flag.
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = brand, strokeWidth = 2.dp)
            else Text(
                if (plan == null || plan.active != 1) "Заниматься два раза в неделю"
                else "Отписаться от курса",
                color = brand,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// ── сертификат ──

@Composable
private fun CourseCertBlock(
    r: KursGetResp,
    courseId: Int,
    onOpenWeb: (String, String) -> Unit,
    onChanged: () -> Unit,
) {
    // Shown only for a loaded course with certificates switched on (cert_on == 1) and an enrolled
    // user.
    val course = r.course ?: return
    if (course.cert_on != 1 || course.enrolled != 1) return
    val scope = rememberCoroutineScope()
    val tap = rememberTapFeedback()
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    val cert = r.cert
    // Three states, checked in order: an issued cert, a cert ready to request (cert_ready == 1),
    // or a list of what is left.
    LaCard(accent = gold, title = "Сертификат") {
        if (cert != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.WorkspacePremium, null,
                    modifier = Modifier.size(26.dp), tint = gold)
                Spacer(Modifier.size(8.dp))
                Column {
                    Text("№ ${cert.number}", color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The score is shown against a fixed 100.
                    Text("Итог: ${cert.score} из 100", color = muted, fontSize = 12.sp)
                }
            }
            // Without a url, the number and score are still shown but no open button appears.
            if (cert.url.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = { tap(); onOpenWeb(cert.url, "Сертификат") },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = gold),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                ) {
                    Text("Открыть сертификат", color = gold, fontWeight = FontWeight.Bold)
                }
            }
        } else if (r.cert_ready == 1) {
            Text(
                "Курс пройден — можно забирать сертификат.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            if (err.isNotBlank()) {
                Text(err, color = brand, fontSize = 12.5.sp, modifier = Modifier.padding(top = 6.dp))
            }
            Spacer(Modifier.height(10.dp))
            // Uses the same busy guard as the other actions. A call that does not throw triggers
            // onChanged, and the reloaded reply decides which of the three states shows next.
            Button(
                onClick = {
                    if (busy) return@Button
                    busy = true; err = ""; tap()
                    scope.launch {
                        runCatching { BookApi.kursCertRequest(courseId) }
                            .onSuccess { onChanged() }
                            .onFailure { err = friendlyError(it) }
                        busy = false
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = gold),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().height(46.dp),
            ) {
                if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text(
                    "Запросить сертификат",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            // Курс ещё не пройден — показываем, что осталось.
            Text(
                "Сертификат выдаётся после всего курса. Осталось:",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            // An empty cert_left gives a generic line. Otherwise at most six items are listed:
            // with nine entries, only the first six appear and the rest are dropped without
            // notice.
            if (r.cert_left.isEmpty()) {
                Text(
                    "пройти оставшиеся занятия",
                    color = muted, fontSize = 12.5.sp, modifier = Modifier.padding(top = 4.dp),
                )
            } else {
                r.cert_left.take(6).forEach {
                    Text("• $it", color = muted, fontSize = 12.5.sp,
                        modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}

// ── занятие-строка ──

@Composable
private fun LessonRow(row: KursLessonRow, onOpen: () -> Unit) {
    // Locked means neither open nor done, so a completed lesson stays clickable even with open ==
    // 0.
    val locked = row.open == 0 && row.done == 0
    // done is tested first, so a completed lesson gets the check icon regardless of open. Example:
    // open = 1, done = 0 gives the brand play icon.
    val (icon, tint) = when {
        row.done == 1 -> Icons.Filled.CheckCircle to accent
        locked -> Icons.Filled.Lock to muted
        else -> Icons.Filled.PlayCircleFilled to brand
    }
    // Modifier order matters here. The outer padding spaces the rows, clip and background draw the
    // rounded card, and clickable limits the ripple to that card. The inner padding sits inside
    // the touch area, and locked rows get the click disabled.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(enabled = !locked, onClick = { onOpen() })
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tile uses the icon's tint at 12% alpha as its background.
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, modifier = Modifier.size(22.dp), tint = tint) }
        Spacer(Modifier.size(12.dp))
        // weight(1f) lets the text column take the width left over by the icon tile and the
        // optional pill.
        Column(Modifier.weight(1f)) {
            Text(
                "${row.num}. ${row.title}",
                color = if (locked) muted else MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                Modifier.padding(top = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (row.duration.isNotBlank()) {
                    Text(row.duration, color = muted, fontSize = 11.5.sp)
                }
                if (row.has_audio == 1) {
                    Icon(Icons.Filled.Headphones, "Есть озвучка", modifier = Modifier.size(14.dp), tint = muted)
                }
                if (row.has_hw == 1) {
                    // The first match wins. An accepted work beats any status; "queued" or "doing"
                    // mean the review is in progress; any other non-blank status counts as
                    // submitted; a blank status only says work exists. Example: hw_passed 0 with
                    // hw_status "checked" gives "работа сдана".
                    val hwText = when {
                        row.hw_passed == 1 -> "работа принята"
                        row.hw_status == "queued" || row.hw_status == "doing" -> "работа на разборе"
                        row.hw_status.isNotBlank() -> "работа сдана"
                        else -> "есть работа"
                    }
                    Text(
                        hwText,
                        color = if (row.hw_passed == 1) accent else muted,
                        fontSize = 11.5.sp,
                    )
                }
                // A zero quiz_score hides the score, so an untaken quiz and a 0% result look the
                // same.
                if (row.has_quiz == 1 && row.quiz_score > 0) {
                    Text("тест ${row.quiz_score}%", color = muted, fontSize = 11.5.sp)
                }
            }
        }
        // The "Открыто" pill appears only on free-preview lessons that are also locked.
        if (row.free_preview == 1 && locked) {
            LaPill("Открыто", accent)
        }
    }
}

// ── логин-оффер (гость/просрок) ──

@Composable
private fun KursLoginOffer(message: String, onLogin: () -> Unit) {
    // Fills the space below the header and centres the offer; the caller picks the message.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.School, null, modifier = Modifier.size(56.dp), tint = brand)
            Text(
                message,
                color = muted,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 12.dp, bottom = 16.dp),
            )
            Button(
                onClick = onLogin,
                colors = ButtonDefaults.buttonColors(containerColor = brand),
            ) {
                Text("Войти", color = Color.White)
            }
        }
    }
}
