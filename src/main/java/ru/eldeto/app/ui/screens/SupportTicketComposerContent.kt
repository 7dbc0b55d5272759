/*
 * Renders the form for a new support request: a header with a back action, a scrollable body with
 * a text field, a character counter, an optional image attachment and an error line, and a send
 * button fixed below the body. All state comes in as MutableState holders owned by the caller; the
 * composable only reads and writes their values, and reading them inside invoke makes Compose
 * redraw when they change. Both the attach button and a tap on the preview start the picker with
 * an image filter. Sending checks the trimmed text, sets busy and clears err, then launches
 * submitTicket in scope with the same state holders. While busy is true, the back action and the
 * send button do nothing.
 */
package ru.eldeto.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * invoke takes no parameters, so every callback, context and state it uses comes from these
 * constructor fields.
 */
private class SupportTicketComposerContent(
    val tap:      () -> Unit,
    val scope:    kotlinx.coroutines.CoroutineScope,
    val ctx:      android.content.Context,
    val onDone:   (Int) -> Unit,
    val onClose:  () -> Unit,
    val busy:     MutableState<Boolean>,
    val picker:   ManagedActivityResultLauncher<String, Uri?>,
    val text:     MutableState<String>,
    val imgUri:   MutableState<Uri?>,
    val imgBytes: MutableState<ByteArray?>,
    val err:      MutableState<String?>,
    val imgName:  MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Back is ignored while busy is true, so this button cannot close the screen
                // during a submit.
                IconButton(onClick = { if (!busy.value) onClose() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад",
                        Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurface)
                }
                Text("Новое обращение", color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold)
            }

            // weight(1f) gives the scrolling body all the height left after the header and the
            // button, so the send button stays at the bottom however long the text grows.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
                Text(
                    "Опишите, что случилось: что делали, что ожидали увидеть и что " +
                    "увидели. Ответ придёт в этот же раздел и в уведомления.",
                    color = muted, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(12.dp))

                OutlinedTextField(
                    value = text.value,
                    onValueChange = { if (it.length <= 4000) text.value = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                    placeholder = { Text("Например: не открывается книга после обновления…") },
                    shape = RoundedCornerShape(14.dp),
                )
                Spacer(Modifier.height(6.dp))
                // Counts the raw text, including leading and trailing spaces, while sending trims
                // it, so the text sent can be shorter than the count shown.
                Text("${text.value.length} / 4000",
                    color = muted,
                    fontSize = 11.sp)
                Spacer(Modifier.height(12.dp))

                // ── Скриншот (необязательно) ─────────────────────────────────
                if (imgUri.value != null) {
                    // Shown only while imgUri is set; tapping it launches the picker again to
                    // choose a replacement.
                    AsyncImage(
                        model = imgUri.value,
                        contentDescription = "вложение",
                        modifier = Modifier.fillMaxWidth().height(170.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { picker.launch("image/*") },
                        contentScale = ContentScale.Crop,
                    )
                    // The whole caption is clickable; a tap clears imgUri and imgBytes, and the
                    // null uri switches this section back to the attach button on the next
                    // recomposition.
                    Text("Нажмите на картинку, чтобы заменить · Убрать",
                        modifier = Modifier.padding(top = 4.dp)
                            .clickable { imgUri.value = null; imgBytes.value = null },
                        color = muted,
                        fontSize = 11.5.sp)
                } else {
                    OutlinedButton(onClick = { picker.launch("image/*") },
                        Modifier.fillMaxWidth().height(50.dp)) {
                        Icon(Icons.Filled.Image, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Прикрепить скриншот (необязательно)")
                    }
                }

                // Shown only when err is non-null; the empty-text check below sets it, and err is
                // also passed to submitTicket.
                err.value?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = brand, fontSize = 13.sp, lineHeight = 19.sp)
                }
            }

            // Text made only of whitespace trims to empty, sets the error and returns before tap()
            // or any change to busy. Otherwise busy is set to true and err is cleared before the
            // launch, and enabled reads busy, so the button is disabled on the next recomposition.
            Button(
                onClick = {
                    val t = text.value.trim()
                    if (t.isEmpty()) { err.value = "Опишите проблему — без текста мы не поймём, чем помочь."; return@Button }
                    tap(); busy.value = true; err.value = null
                    scope.launch { submitTicket(t, imgBytes, imgName, ctx, onDone, err, busy) }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth().padding(16.dp).height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brand),
            ) {
                // The label receives the busy holder itself, not its current value.
                TicketSubmitLabel(busy)
            }
        }
    }
}
