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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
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
import ru.eldeto.app.data.KursHomework
import ru.eldeto.app.data.KursLessonResp
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

@Composable
fun LessonScreen(
    lessonId: Int,
    onOpenLesson: (Int) -> Unit,
    onOpenCourse: (courseId: Int) -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit,
) {
    val token by Session.token.collectAsState()
    val scope = rememberCoroutineScope()
    val tap = rememberTapFeedback()
    // Every piece of state is keyed on lessonId, so moving to prev/next starts from a clean slate
    // and no done flag, message or homework carries over from the previous lesson.
    var resp by remember(lessonId) { mutableStateOf<KursLessonResp?>(null) }
    var loading by remember(lessonId) { mutableStateOf(true) }
    var error by remember(lessonId) { mutableStateOf<String?>(null) }
    var authRequired by remember(lessonId) { mutableStateOf(false) }
    var retry by remember(lessonId) { mutableIntStateOf(0) }
    var done by remember(lessonId) { mutableStateOf(false) }
    var doneBusy by remember(lessonId) { mutableStateOf(false) }
    var doneMsg by remember(lessonId) { mutableStateOf("") }
    var hw by remember(lessonId) { mutableStateOf<KursHomework?>(null) }

    // Reloads when the lesson changes, when the token changes (for example after login), and when
    // retry is incremented by ErrorView. A restart cancels the load that is still running.
    LaunchedEffect(lessonId, token, retry) {
        // Without a token no request is made. The login offer is shown instead, so the spinner
        // must be switched off.
        if (token.isNullOrEmpty()) { loading = false; return@LaunchedEffect }
        loading = true; error = null; authRequired = false
        // A thrown exception, such as a network failure, becomes a readable error with a retry
        // button rather than a crash.
        val r = runCatching { BookApi.kursLesson(lessonId) }.getOrElse {
            error = it.friendlyError(); loading = false; return@LaunchedEffect
        }
        loading = false
        when {
            // The auth code is checked before ok so that an expired session leads to the login
            // offer, not to the generic error text.
            r.error?.code == "auth" -> authRequired = true
            r.ok && r.lesson != null -> {
                // The server reports completion as 1. Homework is copied into local state so
                // HomeworkBlock can replace it without reloading the lesson.
                resp = r; done = r.lesson.done == 1; hw = r.hw
            }
            else -> error = r.error?.msg?.takeIf { it.isNotBlank() } ?: "Занятие не открылось"
        }
    }

    fun markDone() {
        // Ignores repeat taps while the request is in flight and after the lesson has been
        // counted.
        if (doneBusy || done) return
        doneBusy = true; doneMsg = ""
        scope.launch {
            runCatching { BookApi.kursDoneLesson(lessonId) }
                .onSuccess { if (it.ok) { done = true; doneMsg = "Отлично! Занятие засчитано" } else doneMsg = it.error?.msg ?: "Не удалось" }
                .onFailure { doneMsg = it.friendlyError() }
            // Runs after both success and failure, so the button becomes usable again after an
            // error.
            doneBusy = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        val l = resp?.lesson
        // The generic title is shown until the lesson has loaded.
        BrandHeader(title = l?.let { "Занятие ${it.num}" } ?: "Занятие", onBack = onBack)

        when {
            // Order matters here. The login offer wins over loading, error and a previously loaded
            // resp, so stale content is never shown after the session expires.
            token.isNullOrEmpty() || authRequired -> UrokLoginOffer(
                if (authRequired) "Сессия истекла. Войдите заново, чтобы продолжить занятие"
                else "Войдите, чтобы открыть занятие", onLogin)
            loading -> CenterLoading()
            error != null -> ErrorView(error!!) { retry++ }
            // resp is a delegated var, so Kotlin cannot smart-cast it. The !! uses below rely on
            // the resp != null check in this branch.
            resp != null && l != null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                if (l.image.isNotBlank()) {
                    // The 16:9 box keeps its height and shows the brand gradient while the image
                    // loads or if it fails.
                    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(brandGradient)) {
                        AsyncImage(model = l.image, contentDescription = l.title,
                            contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        // The darkening overlay keeps the white title readable on light images.
                        Box(Modifier.fillMaxSize().background(
                            Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.5f)))))
                        Text(l.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                            maxLines = 3, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.align(Alignment.BottomStart).padding(14.dp))
                    }
                } else {
                    Text(l.title, color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 19.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                }

                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (resp!!.course.title.isNotBlank()) {
                        Text(resp!!.course.title, color = muted, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false).clickable { onOpenCourse(resp!!.course.id) })
                    }
                    if (l.duration.isNotBlank()) LaPill(l.duration, muted)
                    if (done) LaPill("Пройдено", accent)
                }

                // The audio bar needs both the flag and a non-blank URL.
                if (l.has_audio == 1 && l.audio_url.isNotBlank()) LessonAudioBar(l.audio_url)
                if (l.lead.isNotBlank()) {
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        HtmlText(l.lead, textSizeSp = 15, color = MaterialTheme.colorScheme.onSurface)
                    }
                }

                l.cards.forEach { card ->
                    LaCard(title = card.title.takeIf { it.isNotBlank() }) {
                        // Unknown card types still draw the card frame, but its content stays
                        // empty.
                        when (card.type) {
                            "text" -> HtmlText(card.html, textSizeSp = 15, color = MaterialTheme.colorScheme.onSurface)
                            "list" -> card.items.forEach { p ->
                                Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                                    Text("•", color = brand, fontWeight = FontWeight.Bold)
                                    Spacer(Modifier.width(8.dp))
                                    HtmlText(p, textSizeSp = 14, color = MaterialTheme.colorScheme.onSurface)
                                }
                            }
                            "terms" -> card.terms.forEach { t ->
                                Column(Modifier.padding(vertical = 4.dp)) {
                                    Text(t.term, color = brand, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    HtmlText(t.def, textSizeSp = 13, color = MaterialTheme.colorScheme.onSurface)
                                }
                            }
                            "example", "note" -> HtmlText(card.html, textSizeSp = 14, color = muted)
                        }
                    }
                }

                // The body is only a fallback for lessons with no lead and no cards. Otherwise it
                // is not shown.
                if (l.lead.isBlank() && l.cards.isEmpty() && l.body.isNotBlank()) {
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        HtmlText(l.body, textSizeSp = 15, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
                if (l.practice.isNotBlank()) {
                    LaCard(title = "Практика", borderColor = accent) {
                        HtmlText(l.practice, textSizeSp = 14, color = MaterialTheme.colorScheme.onSurface)
                    }
                }

                // The quiz needs both the flag and at least one question.
                if (l.has_quiz == 1 && resp!!.quiz.isNotEmpty()) QuizBlock(lessonId, resp!!)

                if (l.has_hw == 1) {
                    HomeworkBlock(lessonId, l.hw_task, hw) { hw = it }
                }

                Spacer(Modifier.height(6.dp))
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
                    // doneMsg holds either the success text or the failure reason. It is cleared
                    // at the start of each attempt.
                    if (doneMsg.isNotBlank())
                        Text(doneMsg, color = brand, fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                    Button(onClick = { tap(); markDone() },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(50.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accent)) {
                        if (doneBusy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        else Text("Занятие пройдено", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }

                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A value of 0 or less means there is no neighbouring lesson. Each button has
                    // weight 1, so a lone button spans the full row.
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
