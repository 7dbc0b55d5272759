/*
 * Shows a Compose screen for publishing a poem and picks one of three views from remembered state.
 * A sign-in prompt appears when the session token is null or empty. A success view appears once
 * posted holds a positive work id, and the entry form appears otherwise. Categories load once into
 * the chip row. The publish button checks the fields locally, then in a coroutine calls
 * createWork, addVersion and publishWork in that order, and each step runs only after the previous
 * one succeeded.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.PoemCat
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted
import androidx.compose.runtime.collectAsState

/**
 * All three callbacks default to no-ops. The success view passes onCategorySelected the published
 * work id, not a category id.
 */
@Composable
fun PoemNewScreen(
    onBack: () -> Unit = {},
    onPublish: () -> Unit = {},
    onCategorySelected: (Int) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Collected as Compose state, so a change of token recomposes the screen and switches between
    // the prompt and the form without reloading categories.
    val token by Session.token.collectAsState()
    val cats = remember { mutableStateOf<List<PoemCat>>(emptyList()) }
    // 0 means no category is chosen. Chips set it only to a loaded category's id, and the publish
    // check rejects any value of 0 or below.
    val selectedCat = remember { mutableStateOf(0) }
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Holds the id of the last published work. 0 shows the form and any positive value shows the
    // success view. It is set only after all three API calls succeed.
    val posted = remember { mutableStateOf(0) }

    // The Unit key loads the categories once while the screen stays in composition. This runs even
    // when signed out because it sits above the token check. A failure shows its message and
    // leaves the chip row empty, so selectedCat stays 0 and submission is blocked.
    LaunchedEffect(Unit) {
        runCatching { BookApi.poemCats() }
            .onSuccess { cats.value = it.cats }
            .onFailure { error.value = friendlyError(it) }
    }

    // Returning early leaves the remembered values untouched, so the form shows them again if the
    // token becomes non-empty while the screen stays composed.
    if (token.isNullOrEmpty()) {
        Column(Modifier.fillMaxSize()) {
            BrandHeader("Новое стихотворение", onBack)
            Column(
                Modifier.fillMaxSize().padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Опубликовать стихотворение", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Публикация бесплатная и занимает минуту. Нужен только аккаунт.",
                    color = muted, fontSize = 14.sp,
                )
                Spacer(Modifier.height(18.dp))
                // In the signed-out view, onPublish is what this button invokes. The form's own
                // publish button never calls it.
                Button(onPublish, colors = ButtonDefaults.buttonColors(containerColor = brand)) {
                    Text("Войти или зарегистрироваться")
                }
            }
        }
        return
    }

    if (posted.value > 0) {
        Column(Modifier.fillMaxSize()) {
            BrandHeader("Новое стихотворение", onBack)
            Column(
                Modifier.fillMaxSize().padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Опубликовано", fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("Стихотворение уже в разделе.", color = muted, fontSize = 14.sp)
                Spacer(Modifier.height(20.dp))
                Button({ onCategorySelected(posted.value) }, colors = ButtonDefaults.buttonColors(containerColor = brand)) {
                    Text("Открыть стихотворение")
                }
                Spacer(Modifier.height(6.dp))
                // Clears the text fields, the error and the posted id to return to an empty form.
                // selectedCat is not reset, so the previous category stays selected.
                TextButton({ posted.value = 0; title.value = ""; body.value = ""; note.value = ""; error.value = "" }) {
                    Text("Ещё")
                }
            }
        }
        return
    }

    Column(Modifier.fillMaxSize()) {
        BrandHeader("Новое стихотворение", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Опубликовать стихотворение", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Три поля и кнопка. Обложка, цена и прочее не нужны.", color = muted, fontSize = 13.sp)
            // Input longer than 200 characters is cut to its first 200, so a 250-character paste
            // keeps 200. The author field below does the same.
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it.take(200) },
                label = { Text("Название") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Text("Направление", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(pillGap)) {
                // Chips are keyed by category id. Until the load succeeds the list is empty and no
                // chip is shown.
                items(cats.value, key = { it.id }) { cat ->
                    FilterChip(
                        selected = selectedCat.value == cat.id,
                        onClick = { selectedCat.value = cat.id },
                        label = { Text(cat.name) },
                    )
                }
            }
            // Unlike the title and author, the body has no length cap. It is only checked for a
            // 30-character minimum when publishing.
            OutlinedTextField(
                value = body.value,
                onValueChange = { body.value = it },
                label = { Text("Текст") },
                placeholder = { Text("Текст стихотворения") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp),
            )
            // Sent trimmed as the work's subtitle, and it may be empty.
            OutlinedTextField(
                value = note.value,
                onValueChange = { note.value = it.take(200) },
                label = { Text("Автор") },
                placeholder = { Text("Необязательно") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // One shared line shows load errors, validation messages and API failures. Once
            // validation passes, a new publish attempt clears it.
            if (error.value.isNotEmpty()) {
                Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.5.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Checks stop at the first failure, so only one message shows. The order is a
                // blank or whitespace-only title, then no category, then a body shorter than 30
                // characters after trimming. A trimmed body of 29 characters fails and 30 passes.
                Button(
                    onClick = {
                        if (title.value.isBlank()) { error.value = "Напишите название"; return@Button }
                        if (selectedCat.value <= 0) { error.value = "Выберите направление"; return@Button }
                        if (body.value.trim().length < 30) { error.value = "Текст слишком короткий"; return@Button }
                        sending.value = true
                        error.value = ""
                        scope.launch {
                            // Create the work, attach the text as its version, then publish it.
                            runCatching {
                                // The trimmed body goes into annotation here and again into the
                                // version text below.
                                BookApi.createWork(
                                    type = "poem",
                                    marketType = "content",
                                    categoryId = selectedCat.value,
                                    title = title.value.trim(),
                                    subtitle = note.value.trim(),
                                    annotation = body.value.trim(),
                                )
                            }.onSuccess { resp ->
                                val workId = (resp["work_id"] as? Number)?.toInt() ?: 0
                                // A missing or non-numeric "work_id" becomes 0, and the version
                                // and publish steps run only for a positive id; otherwise the
                                // publication failed.
                                if (workId > 0) {
                                    runCatching {
                                        // By this point the work already exists. A failure here or
                                        // at publishWork shows the same message, distinct from the
                                        // one shown when creation fails.
                                        BookApi.addVersion(
                                            workId = workId,
                                            text = body.value.trim(),
                                            title = title.value.trim(),
                                            summary = "Публикация (Android)",
                                        )
                                    }.onSuccess {
                                        runCatching { BookApi.publishWork(workId) }
                                            .onSuccess { posted.value = workId }
                                            .onFailure { error.value = "Текст сохранён, опубликовать не удалось" }
                                    }.onFailure { error.value = "Текст сохранён, опубликовать не удалось" }
                                } else error.value = "Не удалось опубликовать"
                            }.onFailure { error.value = "Не удалось опубликовать" }
                            // Reached after every success and failure branch, and it re-enables
                            // the button. Whether error or posted was set then decides what shows
                            // next.
                            sending.value = false
                        }
                    },
                    enabled = !sending.value,
                    colors = ButtonDefaults.buttonColors(containerColor = brand),
                ) {
                    // The button is disabled while sending, which prevents a second submission
                    // from starting while the first chain runs.
                    Text(if (sending.value) "Публикуем…" else "Опубликовать")
                }
                if (sending.value) {
                    // The spinner shows only while the request chain runs.
                    CircularProgressIndicator(Modifier.height(20.dp), color = brand, strokeWidth = 2.dp)
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}
