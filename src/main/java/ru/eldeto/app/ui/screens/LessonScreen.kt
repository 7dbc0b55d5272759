/*
 * Shows one course lesson behind a login gate and lets the user work through it. LessonScreen
 * loads the lesson through BookApi whenever the lesson id, the session token or a retry counter
 * changes. It then shows a login offer, a spinner, an error with retry, or the lesson content. The
 * content is built from the loaded response: cover and title, course link and pills, an audio bar,
 * lead text, typed cards, a fallback body, practice, quiz, homework, a "lesson done" button and
 * prev/next navigation. LessonAudioBar owns one MediaPlayer, prepares it asynchronously and polls
 * its position while playing. Homework state lives in LessonScreen and flows down to
 * HomeworkBlock, which reports updates back so its status polling starts and stops from the
 * parent's state.
 */
package ru.eldeto.app.ui.screens

import android.media.MediaPlayer
import android.net.Uri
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.KursHomework
import ru.eldeto.app.data.KursLessonResp
import ru.eldeto.app.data.KursQuizResp
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

/**
 * Navigation is handed upward through the callbacks: onOpenLesson gets the prev/next ids,
 * onOpenCourse gets the course id from the response, onLogin comes from the login offer and onBack
 * from the header.
 */
@Composable
fun LessonScreen(
    lessonId: Int,
    onOpenLesson: (Int) -> Unit,
    onOpenCourse: (courseId: Int) -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit,
) {
    // A change of token (login or logout) restarts the load effect below, and a null or empty
    // token routes the view to the login offer.
    val token by Session.token.collectAsState()
    val scope = rememberCoroutineScope()
    val tap = rememberTapFeedback()
    // Every piece of per-lesson state is keyed on lessonId, so opening another lesson through
    // prev/next starts from fresh values instead of the previous lesson's response, done flag or
    // messages.
    var resp by remember(lessonId) { mutableStateOf<KursLessonResp?>(null) }
    var loading by remember(lessonId) { mutableStateOf(true) }
    var error by remember(lessonId) { mutableStateOf<String?>(null) }
    var authRequired by remember(lessonId) { mutableStateOf(false) }
    // retry is only used as an effect key: ErrorView increments it, which reruns the load with the
    // same lessonId and token.
    var retry by remember(lessonId) { mutableIntStateOf(0) }
    var done by remember(lessonId) { mutableStateOf(false) }
    var doneBusy by remember(lessonId) { mutableStateOf(false) }
    var doneMsg by remember(lessonId) { mutableStateOf("") }
    // Homework is kept apart from resp so HomeworkBlock can replace it after a submit or a
    // finished poll without reloading the lesson.
    var hw by remember(lessonId) { mutableStateOf<KursHomework?>(null) }

    // Reruns whenever lessonId, token or retry changes.
    LaunchedEffect(lessonId, token, retry) {
        // Without a token no request is made; loading is cleared and the token check in the when
        // below shows the login offer.
        if (token.isNullOrEmpty()) { loading = false; return@LaunchedEffect }
        // Stale error and auth flags are cleared before the request, so the spinner branch is the
        // one that shows during a reload.
        loading = true; error = null; authRequired = false
        // A thrown exception becomes a message through friendlyError and ends the effect; resp
        // keeps whatever it held, but the error branch is checked before the content branch.
        val r = runCatching { BookApi.kursLesson(lessonId) }.getOrElse {
            error = it.friendlyError(); loading = false; return@LaunchedEffect
        }
        loading = false
        // Order of decisions: an auth error code first, then an ok response that carries a lesson,
        // otherwise an error whose text is the server message, or a fixed fallback when that
        // message is missing or blank.
        when {
            // The token is still non-empty here, so authRequired alone switches the view to the
            // login offer with the "session expired" wording.
            r.error?.code == "auth" -> authRequired = true
            // done comes from lesson.done == 1, and hw from the response's homework record.
            r.ok && r.lesson != null -> {
                resp = r; done = r.lesson.done == 1; hw = r.hw
            }
            else -> error = r.error?.msg?.takeIf { it.isNotBlank() } ?: "Занятие не открылось"
        }
    }

    // Guarded by doneBusy and done, so taps while a request runs, or after success, send nothing.
    fun markDone() {
        if (doneBusy || done) return
        doneBusy = true; doneMsg = ""
        // done becomes true only when the server answers ok; a not-ok answer shows its message or
        // a fallback, and an exception goes through friendlyError. doneBusy is reset after every
        // outcome so the button turns back from spinner to label.
        scope.launch {
            runCatching { BookApi.kursDoneLesson(lessonId) }
                .onSuccess { if (it.ok) { done = true; doneMsg = "Отлично! Занятие засчитано" } else doneMsg = it.error?.msg ?: "Не удалось" }
                .onFailure { doneMsg = it.friendlyError() }
            doneBusy = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        // l is null until a lesson is loaded, so the header shows the plain word until then; a
        // lesson with num 3 is titled "Занятие 3".
        val l = resp?.lesson
        BrandHeader(title = l?.let { "Занятие ${it.num}" } ?: "Занятие", onBack = onBack)

        when {
            // This check comes before loading and error. With authRequired set, the offer replaces
            // the content even if resp still holds an earlier response.
            token.isNullOrEmpty() || authRequired -> UrokLoginOffer(
                if (authRequired) "Сессия истекла. Войдите заново, чтобы продолжить занятие"
                else "Войдите, чтобы открыть занятие", onLogin)
            loading -> CenterLoading()
            // The retry lambda increments the counter, which reruns the load effect.
            error != null -> ErrorView(error!!) { retry++ }
            // Content needs both the response and its lesson; if no branch matches, only the
            // header is shown.
            resp != null && l != null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // With an image the title is drawn over a 16:9 cover: brandGradient is the box
                // background behind the image, and the transparent-to-black overlay darkens the
                // bottom where the white title sits.
                if (l.image.isNotBlank()) {
                    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(brandGradient)) {
                        AsyncImage(model = l.image, contentDescription = l.title,
                            contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        Box(Modifier.fillMaxSize().background(
                            Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.5f)))))
                        Text(l.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                            maxLines = 3, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.align(Alignment.BottomStart).padding(14.dp))
                    }
                } else {
                    // Without an image the title is plain text in the surface colors.
                    Text(l.title, color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 19.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                }

                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The course title opens the course. weight(1f, fill = false) lets it shrink
                    // and ellipsize, so the pills that follow stay visible.
                    if (resp!!.course.title.isNotBlank()) {
                        Text(resp!!.course.title, color = muted, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false).clickable { onOpenCourse(resp!!.course.id) })
                    }
                    // Duration and the "Пройдено" pill share the row; the second follows done, so
                    // it appears as soon as markDone succeeds.
                    if (l.duration.isNotBlank()) LaPill(l.duration, muted)
                    if (done) LaPill("Пройдено", accent)
                }

                // The audio bar needs both the flag equal to 1 and a non-blank URL.
                if (l.has_audio == 1 && l.audio_url.isNotBlank()) LessonAudioBar(l.audio_url)
                if (l.lead.isNotBlank()) {
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        HtmlText(l.lead, fontSize = 15, color = MaterialTheme.colorScheme.onSurface)
                    }
                }

                // Each card is drawn by its type. Types other than text, list, terms, example and
                // note match no branch, which leaves the card with only its title.
                l.cards.forEach { card ->
                    LaCard(title = card.title.takeIf { it.isNotBlank() }) {
                        when (card.type) {
                            "text" -> HtmlText(card.html, fontSize = 15, color = MaterialTheme.colorScheme.onSurface)
                            "list" -> card.items.forEach { p ->
                                Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                                    // Each list item gets a bullet and an 8 dp gap; items are
                                    // rendered as HTML text.
                                    Text("•", color = brand, fontWeight = FontWeight.Bold)
                                    Spacer(Modifier.width(8.dp))
                                    HtmlText(p, fontSize = 14, color = MaterialTheme.colorScheme.onSurface)
                                }
                            }
                            "terms" -> card.terms.forEach { t ->
                                Column(Modifier.padding(vertical = 4.dp)) {
                                    // A term is drawn in bold brand color above its definition.
                                    Text(t.term, color = brand, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    HtmlText(t.def, fontSize = 13, color = MaterialTheme.colorScheme.onSurface)
                                }
                            }
                            "example", "note" -> HtmlText(card.html, fontSize = 14, color = muted)
                        }
                    }
                }

                // body is a fallback: it shows only when there is neither lead nor any card, so a
                // lesson with structured content never shows body as well.
                if (l.lead.isBlank() && l.cards.isEmpty() && l.body.isNotBlank()) {
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        HtmlText(l.body, fontSize = 15, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
                // Practice text gets its own card with the accent border.
                if (l.practice.isNotBlank()) {
                    LaCard(title = "Практика", borderColor = accent) {
                        HtmlText(l.practice, fontSize = 14, color = MaterialTheme.colorScheme.onSurface)
                    }
                }

                // The quiz needs the flag and at least one question. QuizBlock gets the whole
                // response for the questions, the previous score and the pass mark.
                if (l.has_quiz == 1 && resp!!.quiz.isNotEmpty()) QuizBlock(lessonId, resp!!)

                // HomeworkBlock reads hw from this screen and writes updates back through the
                // lambda; the recomposition that follows is what starts or stops its polling.
                if (l.has_hw == 1) {
                    HomeworkBlock(lessonId, l.hw_task, hw) { hw = it }
                }

                Spacer(Modifier.height(6.dp))
                // done comes either from the loaded lesson or from a successful markDone.
                if (done) {
                    LaCard(borderColor = accent) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.CheckCircle, contentDescription = null,
                                tint = accent, modifier = Modifier.size(24.dp))
                            Spacer(Modifier.size(8.dp))
                            Text("Занятие пройдено", color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                } else {
                    // doneMsg shows the outcome of the last attempt. A successful attempt flips
                    // done, which hides this branch together with its message.
                    if (doneMsg.isNotBlank())
                        Text(doneMsg, color = brand, fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                    // tap() is called before markDone on each press, even when markDone's guard
                    // then returns without sending.
                    Button(onClick = { tap(); markDone() },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(50.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accent)) {
                        // The spinner replaces the label while the request is running.
                        if (doneBusy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        else Text("Занятие пройдено", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }

                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // An id of 0 or less means no neighbor. Each button has weight 1, so a single
                    // button fills the row and two buttons share it equally.
                    if (l.prev > 0) OutlinedButton(onClick = { tap(); onOpenLesson(l.prev) },
                        modifier = Modifier.weight(1f).height(44.dp), shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = muted)) { Text("← Назад") }
                    if (l.next > 0) Button(onClick = { tap(); onOpenLesson(l.next) },
                        modifier = Modifier.weight(1f).height(44.dp), shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = brand)) { Text("Далее →") }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

// Audio player bar for a lesson: play/pause button, title, seek slider and elapsed/total time.
@Composable
private fun LessonAudioBar(url: String) {
    // The context is needed for setDataSource with a Uri and headers.
    val ctx = LocalContext.current
    val token by Session.token.collectAsState()
    // One MediaPlayer per bar, kept across recompositions. It is reused for each new URL or token
    // through reset and released only in onDispose.
    val mp = remember { MediaPlayer() }
    var prepared by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var dur by remember { mutableIntStateOf(0) }
    var pos by remember { mutableIntStateOf(0) }

    // With the Unit key the release runs only when the bar leaves composition, not when the URL
    // changes.
    DisposableEffect(Unit) {
        onDispose { mp.release() }
    }

    // Reload the source whenever the URL or the session token changes.
    LaunchedEffect(url, token) {
        // All UI state is cleared first, so the duration, position or failure of the previous
        // source don't show while the new one prepares.
        playing = false
        prepared = false
        failed = false
        pos = 0
        dur = 0
        // Any exception from reset, setDataSource or prepareAsync is caught and only marks the bar
        // failed.
        runCatching {
            // reset returns the player to its idle state, which setDataSource needs before a new
            // source.
            mp.reset()
            // The session token is sent so that protected audio can be streamed.
            val headers = if (!token.isNullOrEmpty()) {
                mapOf("Authorization" to "Bearer $token")
            } else {
                emptyMap()
            }
            // setDataSource with a headers map sends those headers with the request for the URI.
            mp.setDataSource(ctx, Uri.parse(url), headers)
            // Listeners are set before prepareAsync so the prepared callback can't be missed.
            // duration is in milliseconds and feeds both the slider and the time text.
            mp.setOnPreparedListener {
                dur = mp.duration
                prepared = true
            }
            // At the end of the track the button goes back to play and the position back to 0.
            mp.setOnCompletionListener {
                playing = false
                pos = 0
            }
            // Returning true tells MediaPlayer the error is handled, so the completion listener is
            // not called after it.
            mp.setOnErrorListener { _, _, _ ->
                playing = false
                failed = true
                true
            }
            // prepareAsync returns at once; prepared flips later in the listener, and that enables
            // the button and the slider.
            mp.prepareAsync()
        }.onFailure { failed = true }
    }

    // Poll the playback position while playing.
    LaunchedEffect(playing) {
        // The effect is keyed on playing, so a pause ends this loop. A failing currentPosition
        // read yields 0, and the position is refreshed every 500 ms, about twice a second.
        while (playing) {
            pos = runCatching { mp.currentPosition }.getOrDefault(0)
            delay(500L)
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(brand.copy(alpha = 0.1f))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 44 dp box with 22 dp corners is a circle. It is clickable only once prepared.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(brand)
                .clickable(enabled = prepared) {
                    // The playing flag follows the start and pause calls; it drives the icon and
                    // the polling effect.
                    if (playing) {
                        mp.pause()
                        playing = false
                    } else {
                        mp.start()
                        playing = true
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The spinner shows during preparation; after success or failure the play/pause icon
            // shows instead.
            if (!prepared && !failed) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (playing) "Пауза" else "Слушать занятие",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }
        }
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            // On failure the label switches to an error text in brand color.
            Text(
                text = if (failed) "Озвучка не открылась" else "Слушать занятие",
                color = if (failed) brand else MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // The slider works on the fraction pos/dur, and dur 0 gives 0f instead of a division
            // by zero. For example, pos 30000 with dur 120000 gives 0.25, and dragging to 0.5
            // seeks to 60000 ms. Each change during a drag seeks again.
            Slider(
                value = if (dur > 0) pos.toFloat() / dur else 0f,
                onValueChange = { v ->
                    val target = (v * dur).toInt()
                    pos = target
                    mp.seekTo(target)
                },
                modifier = Modifier.fillMaxWidth().height(22.dp),
                enabled = prepared,
                colors = SliderDefaults.colors(thumbColor = brand, activeTrackColor = brand)
            )
        }
        Spacer(Modifier.size(8.dp))
        // For example, pos 65000 and dur 184000 show "1:05 / 3:04".
        Text(
            text = fmtLessonTime(pos) + " / " + fmtLessonTime(dur),
            color = muted,
            fontSize = 11.sp
        )
    }
}

/**
 * Milliseconds are turned into m:ss by integer division, so parts of a second are dropped and
 * minutes are not split into hours: 3725000 ms gives "62:05", and -1 ms truncates to 0 s and gives
 * "0:00".
 */
private fun fmtLessonTime(ms: Int): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

// ── ПРОВЕРЬТЕ СЕБЯ ──────────────────────────────────
@Composable
private fun QuizBlock(lessonId: Int, resp: KursLessonResp) {
    // State is keyed on lessonId like the parent's, so a new lesson starts with no answers and no
    // result.
    val scope = rememberCoroutineScope()
    val tap = rememberTapFeedback()
    // Adding a pair for a question that already has a choice replaces it, so each question keeps
    // at most one answer.
    var answers by remember(lessonId) { mutableStateOf<Map<Int, Int>>(emptyMap()) } // qId→opt
    // result null means not checked yet. Once it is set, the options are locked and the summary
    // replaces the submit button.
    var result by remember(lessonId) { mutableStateOf<KursQuizResp?>(null) }
    var busy by remember(lessonId) { mutableStateOf(false) }
    var err by remember(lessonId) { mutableStateOf("") }

    // The quiz card uses gold as its accent color.
    LaCard(title = "Проверьте себя", accent = gold) {
        // Прежний результат — до ответа: «Прошлый результат: N%… — тест сдан».
        if (resp.quiz_score > 0 && result == null) {
            // This line shows only before a new check, and a score of 0 counts as no earlier
            // attempt. For example, score 80 with pass mark 70 gets the "тест сдан" suffix and the
            // accent color.
            Text(
                "Прошлый результат: " + resp.quiz_score + "%" +
                    if (resp.quiz_score >= resp.quiz_pass) " — тест сдан" else "",
                color = if (resp.quiz_score >= resp.quiz_pass) accent else muted,
                fontSize = 12.5.sp,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }
        // Вопросы: текст → варианты-радио (плашки); после ответа — свои результаты.
        resp.quiz.forEachIndexed { qi, q ->
            Text("${qi + 1}. ${q.question}", color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = if (qi == 0) 0.dp else 12.dp))
            // Rows are indexed by option position, and that index is what goes into answers and is
            // compared with res.correct.
            q.opts.forEachIndexed { oi, opt ->
                val mine = answers[q.id] == oi
                // res is this question's verdict from the check; it is null before checking or
                // when the answer list has no entry for this id.
                val res = result?.answers?.firstOrNull { it.id == q.id }
                // Раскраска после ответа: верный — accent, выбранный неверный — brand.
                val rowColor = when {
                    // For example, if correct is 2 and the user chose 0, option 0 is colored
                    // brand, option 2 accent and the rest muted.
                    res == null -> if (mine) brand else muted
                    res.correct == oi -> accent
                    mine -> brand
                    else -> muted
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(rowColor.copy(alpha = if (mine) 0.14f else 0.05f))
                        .clickable(enabled = result == null && !busy) {
                            // Clicks stop while a check is running or after a result, so the
                            // answers can't change under a shown verdict.
                            answers = answers + (q.id to oi)
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dot is filled with the row color when the option is chosen or correct;
                    // otherwise it is a faint muted circle.
                    Box(
                        Modifier.size(16.dp).clip(RoundedCornerShape(8.dp))
                            .background(if (mine || res?.correct == oi) rowColor
                            else muted.copy(alpha = 0.3f)),
                    )
                    Spacer(Modifier.size(10.dp))
                    Text(opt, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                }
            }
            // Пояснение верного — после проверки.
            result?.answers?.firstOrNull { it.id == q.id }?.explanation?.takeIf { it.isNotBlank() }?.let { x ->
                Text(x, color = muted, fontSize = 12.sp, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 6.dp))
            }
        }
        // err holds the local "answer everything" notice or the check's error text.
        if (err.isNotBlank()) {
            Text(err, color = brand, fontSize = 12.5.sp, modifier = Modifier.padding(top = 8.dp))
        }
        val r = result
        if (r != null) {
            Spacer(Modifier.height(10.dp))
            // When failed, the hint names the server's pass mark, e.g. "Нужно 70%".
            val hint = if (r.passed) "Тест сдан." else "Нужно " + r.pass_score + "%, попробуйте ещё раз."
            // For example, 3 right of 4 at 75% gives "Правильных 3 из 4 — 75%." followed by the
            // hint.
            Text(
                "Правильных " + r.right + " из " + r.total + " — " + r.score + "%. " + hint,
                color = if (r.passed) accent else brand,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
            )
            // «Ещё раз» — сбрасываем результат и ответы.
            if (!r.passed) {
                Spacer(Modifier.height(8.dp))
                // After a reset the previous-result line comes back with the score from the loaded
                // response, not the score of this attempt.
                OutlinedButton(
                    onClick = { result = null; answers = emptyMap() },
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = brand),
                ) { Text("Попробовать ещё раз", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
        } else {
            Spacer(Modifier.height(10.dp))
            // Submitting needs as many answers as there are questions: with 5 questions and 4
            // answers the notice is shown and nothing is sent. busy is set before launching and is
            // cleared inside quizSubmit.
            Button(onClick = {
                if (busy) return@Button
                if (answers.size < resp.quiz.size) { err = "Ответьте на все вопросы"; return@Button }
                busy = true; err = ""
                tap()
                scope.launch {
                    // The setters write straight into this block's state, so quizSubmit needs no
                    // access to Compose itself.
                    quizSubmit(lessonId, answers, { busy = it }, { result = it }, { err = it })
                }
            },
                colors = ButtonDefaults.buttonColors(containerColor = gold),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().height(46.dp),
                content = { QuizBlockButtonContent(busy = busy) },
            )
        }
    }
}

/** Отправка теста. */
private suspend fun quizSubmit(
    lessonId: Int,
    answers: Map<Int, Int>,
    setBusy: (Boolean) -> Unit,
    setResult: (KursQuizResp?) -> Unit,
    setErr: (String) -> Unit,
) {
    // Every Exception, not only network ones, ends up as its raw message or the fallback text.
    try {
        // A result is stored only when the answer is ok, so a failed check leaves the answers
        // editable for a resend.
        BookApi.kursQuizCheck(lessonId, answers).let { if (it.ok) setResult(it) else setErr(it.error?.msg ?: "Ошибка теста") }
    } catch (e: Exception) {
        setErr(e.message ?: "Ошибка теста")
    }
    // Runs after both the success and the error path, so the button always leaves its busy state.
    setBusy(false)
}

// Homework block of a lesson: the answer field, the review, status polling and the submit button.
@Composable
private fun HomeworkBlock(
    lessonId: Int, task: String, homework: KursHomework?, onHw: (KursHomework) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val tap = rememberTapFeedback()
    // The field is seeded from the stored answer once per lessonId; later homework updates don't
    // overwrite what the user typed.
    val text = remember(lessonId) { mutableStateOf(homework?.answer ?: "") }
    val busy = remember(lessonId) { mutableStateOf(false) }
    val err = remember(lessonId) { mutableStateOf("") }
    val note = remember(lessonId) { mutableStateOf("") }
    // Derived on every recomposition from the homework passed in; a queued or doing status means
    // the review is still pending.
    val polling = homework != null &&
            (homework.status == "queued" || homework.status == "doing")

    // пока работа ждёт проверки, опрашиваем статус (не больше 20 раз)
    LaunchedEffect(lessonId, polling) {
        if (!polling) return@LaunchedEffect
        repeat(20) {
            delay(6000)
            // A failed request counts as one of the 20 attempts and is treated like "not done
            // yet".
            val r = runCatching { BookApi.kursHomeworkStatus(lessonId) }.getOrNull()
            if (r != null && r.ok && r.status == "done") {
                // The record is rebuilt from the poll answer plus the current text. Handing it up
                // makes polling false on recomposition, and the return ends the loop at once.
                onHw(
                    KursHomework(
                        status = r.status, score = r.score, passed = r.passed,
                        review = r.review, answer = text.value,
                        tries_left = r.tries_left, reviewed = r.reviewed,
                    )
                )
                return@LaunchedEffect
            }
        }
    }

    LaCard(title = "Домашняя работа") {
        if (task.isNotBlank()) HtmlText(task, fontSize = 14, MaterialTheme.colorScheme.onSurface)

        // если уже сдана и проверена — показываем вердикт и разбор
        if (homework != null && homework.status == "done" && homework.review.isNotBlank()) {
            // The verdict shows only for a done status with a non-blank review; passed 1 with
            // score 85 reads "Работа принята · 85 из 100".
            Spacer(Modifier.height(10.dp))
            Text(
                if (homework.passed == 1) "Работа принята · ${homework.score} из 100"
                else "Разбор · ${homework.score} из 100",
                color = if (homework.passed == 1) accent else brand,
                fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                homework.review,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp, lineHeight = 19.sp,
            )
        }

        // The spinner row mirrors the polling condition, so it disappears once the parent receives
        // a done record.
        if (polling) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    Modifier.size(16.dp), color = brand, strokeWidth = 2.dp
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    "Работа у куратора — разбор появится здесь",
                    color = muted, fontSize = 12.5.sp,
                )
            }
        }

        // уже принято — больше не сдаём
        if (homework != null && homework.passed == 1) return@LaCard

        // The form below is reached only while the work is not yet accepted.
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
            label = { Text("Ваш ответ") },
            placeholder = { Text("Напишите ответ на задание") },
        )

        // The remaining tries show only when the count is above zero.
        if (homework != null && homework.tries_left > 0)
            Text(
                "Осталось попыток: ${homework.tries_left}",
                Modifier.padding(top = 6.dp), color = muted, fontSize = 12.sp,
            )
        if (err.value.isNotBlank())
            Text(err.value, Modifier.padding(top = 6.dp), color = brand, fontSize = 12.5.sp)
        if (note.value.isNotBlank())
            Text(note.value, Modifier.padding(top = 6.dp), color = accent, fontSize = 12.5.sp)

        Spacer(Modifier.height(10.dp))
        // An answer needs at least 30 characters after trimming; 29 gives the "write a few lines"
        // notice and no request is made.
        Button(
            onClick = {
                if (busy.value) return@Button
                if (text.value.trim().length < 30) {
                    err.value = "Напишите хотя бы несколько строк"; return@Button
                }
                busy.value = true; err.value = ""; note.value = ""
                tap()
                scope.launch {
                    // Any exception is reported as "Нет связи". busy is cleared after every
                    // outcome.
                    runCatching {
                        // The sent work is handed up as the lesson's homework, so a "queued" or
                        // "doing" status starts the polling above.
                        val r = BookApi.kursHomeworkSend(lessonId, text.value)
                        // A done status gets "Принято" at once; any other ok status gets the
                        // "checking" note. reviewed is left out here, so the KursHomework
                        // constructor's default is used.
                        if (r.ok) { note.value =
                            if (r.status == "done") "Принято" else "Сдано · проверяем…"
                            onHw(KursHomework(status = r.status, score = r.score, passed = r.passed, review = r.review,
                                answer = text.value, tries_left = r.tries_left)) }
                        else err.value = r.error?.msg ?: "Не удалось отправить"
                    }.onFailure { err.value = "Нет связи" }
                    busy.value = false
                }
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brand),
        ) {
            // The spinner replaces the label while sending.
            if (busy.value)
                CircularProgressIndicator(
                    Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp
                )
            else Text("Сдать работу", fontWeight = FontWeight.Bold)
        }
    }
}

// Centered icon, message and a login button.
@Composable
private fun UrokLoginOffer(text: String, onClick: () -> Unit) {
    // The content is centered on the screen, with the icon, the message and the login button
    // stacked top to bottom.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.School, null, modifier = Modifier.size(56.dp), tint = brand)
            Text(text, color = muted, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp, bottom = 16.dp))
            Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = brand)) { Text("Войти в аккаунт") }
        }
    }
}
