package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.eldeto.app.data.KursLessonResp
import ru.eldeto.app.data.KursQuizResp
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

// ── ПРОВЕРЬТЕ СЕБЯ ──────────────────────────────────
@Composable
private fun QuizBlock(lessonId: Int, resp: KursLessonResp) {
    val scope = rememberCoroutineScope()
    val tap = rememberTapFeedback()
    // Maps question id to the chosen option's index. Keyed on lessonId, so answers, result, busy
    // flag and error all reset when another lesson is shown.
    var answers by remember(lessonId) { mutableStateOf<Map<Int, Int>>(emptyMap()) } // qId→opt
    var result by remember(lessonId) { mutableStateOf<KursQuizResp?>(null) }
    var busy by remember(lessonId) { mutableStateOf(false) }
    var err by remember(lessonId) { mutableStateOf("") }

    LaCard(title = "Проверьте себя", accent = gold) {
        // Прежний результат — до ответа: «Прошлый результат: N%… — тест сдан».
        if (resp.quiz_score > 0 && result == null) {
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
            q.opts.forEachIndexed { oi, opt ->
                val mine = answers[q.id] == oi
                // Null until a result arrives, so before submission the row colour reflects only
                // the user's selection.
                val res = result?.answers?.firstOrNull { it.id == q.id }
                // Раскраска после ответа: верный — accent, выбранный неверный — brand.
                val rowColor = when {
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
                            // Adding a pair with an existing key replaces it, so each question
                            // keeps only its latest choice.
                            answers = answers + (q.id to oi)
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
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
        if (err.isNotBlank()) {
            Text(err, color = brand, fontSize = 12.5.sp, modifier = Modifier.padding(top = 8.dp))
        }
        val r = result
        if (r != null) {
            Spacer(Modifier.height(10.dp))
            // For example, 3 right of 4 gives "Правильных 3 из 4 — 75%." followed by the pass or
            // retry hint.
            val hint = if (r.passed) "Тест сдан." else "Нужно " + r.pass_score + "%, попробуйте ещё раз."
            Text(
                "Правильных " + r.right + " из " + r.total + " — " + r.score + "%. " + hint,
                color = if (r.passed) accent else brand,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
            )
            // «Ещё раз» — сбрасываем результат и ответы.
            if (!r.passed) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { result = null; answers = emptyMap() },
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = brand),
                ) { Text("Попробовать ещё раз", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
        } else {
            Spacer(Modifier.height(10.dp))
            Button(onClick = {
                if (busy) return@Button
                if (answers.size < resp.quiz.size) { err = "Ответьте на все вопросы"; return@Button }
                busy = true; err = ""
                tap()
                scope.launch {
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
    try {
        setResult(ApiClient.postAction("quiz/submit", mapOf("id" to lessonId, "answers" to answers)))
    } catch (e: Exception) {
        // An exception without a message falls back to the generic error text.
        setErr(e.message ?: "Ошибка теста")
    }
    // Runs after both the success and the error path, so the button never stays stuck in the busy
    // state after a failed request.
    setBusy(false)
}
