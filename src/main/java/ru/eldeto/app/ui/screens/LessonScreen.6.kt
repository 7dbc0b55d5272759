package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.KursHomework
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

// Homework block of a lesson: the answer field, the review, status polling and the submit button.
@Composable
private fun HomeworkBlock(
    lessonId: Int, task: String, homework: KursHomework?, onHw: (KursHomework) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val tap = rememberTapFeedback()
    // State is keyed on lessonId, so the field is seeded from homework.answer only when the lesson
    // changes. A later homework update leaves typed text untouched.
    val text = remember(lessonId) { mutableStateOf(homework?.answer ?: "") }
    val busy = remember(lessonId) { mutableStateOf(false) }
    val err = remember(lessonId) { mutableStateOf("") }
    val note = remember(lessonId) { mutableStateOf("") }
    val polling = homework != null &&
            (homework.status == "queued" || homework.status == "doing")

    // пока работа ждёт проверки, опрашиваем статус (не больше 20 раз)
    LaunchedEffect(lessonId, polling) {
        if (!polling) return@LaunchedEffect
        repeat(20) {
            delay(6000)
            // A failed request becomes null and simply uses up one of the 20 rounds.
            val r = runCatching { BookApi.kursHomeworkStatus(lessonId) }.getOrNull()
            if (r != null && r.ok && r.status == "done") {
                // The answer is taken from the current field text, not from the server response.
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
        if (task.isNotBlank()) HtmlText(task, sizeSp = 14, MaterialTheme.colorScheme.onSurface)

        // если уже сдана и проверена — показываем вердикт и разбор
        if (homework != null && homework.status == "done" && homework.review.isNotBlank()) {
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

        // Reached only while the work is not passed: the field, counter and button are hidden once
        // passed == 1.
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
            label = { Text("Ваш ответ") },
            placeholder = { Text("Напишите ответ на задание") },
        )

        // The counter is hidden when tries_left is zero or there is no homework yet.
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
        Button(
            onClick = {
                if (busy.value) return@Button
                if (text.value.trim().length < 30) {
                    // The trimmed length must be at least 30 characters, otherwise nothing is
                    // sent.
                    err.value = "Напишите хотя бы несколько строк"; return@Button
                }
                busy.value = true; err.value = ""; note.value = ""
                tap()
                scope.launch {
                    runCatching {
                        // The submit result only sets note or err. Homework is not updated here,
                        // so polling starts only when the caller passes in a "queued" or "doing"
                        // homework.
                        val r = BookApi.kursHomeworkSubmit(lessonId, text.value)
                        if (r.ok) note.value =
                            if (r.status == "done") "Принято" else "Сдано · проверяем…"
                        else err.value = r.error ?: "Не удалось отправить"
                    }.onFailure { err.value = "Нет связи" }
                    // runCatching swallows the exception, so busy is cleared after success and
                    // failure alike.
                    busy.value = false
                }
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brand),
        ) {
            // While busy, a spinner replaces the label and clicks return early.
            if (busy.value)
                CircularProgressIndicator(
                    Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp
                )
            else Text("Сдать работу", fontWeight = FontWeight.Bold)
        }
    }
}
