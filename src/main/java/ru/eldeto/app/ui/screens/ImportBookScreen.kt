/*
 * Walks a signed-in user through importing a book from another site by link. The user pastes a
 * link, fetches a preview, confirms authorship and then transfers the book. The screen picks one
 * of three views in order: a login prompt when there is no token, a success view once `done` holds
 * a draft id, and otherwise the form. All form state lives in remembered `MutableState` holders,
 * so the coroutines launched from button clicks can write results back into the same state the UI
 * reads. `resp`, loaded from `BookApi.importState`, supplies the supported sites, a note, daily
 * counters and the disclaimer texts, and every one of these has a local fallback. `PreviewCard`
 * draws the fetched preview, and `ImportBookEntry` is a separate clickable row that opens this
 * screen through its callback.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.ImportPreview
import ru.eldeto.app.data.ImportStateResp
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/** Импорт книги по ссылке с другой площадки: сначала превью,
 *  затем перенос после явного подтверждения авторства. */
@Composable
fun ImportBookScreen(onBack: () -> Unit, onOpenDraft: (Int) -> Unit, onLogin: () -> Unit) {
    // Reading the token as Compose state recomposes the screen whenever it changes; both null and
    // empty count as signed out in every check below.
    val token by Session.token.collectAsState()
    val scope = rememberCoroutineScope()

    // The holders are passed whole to loadImportPreview and createBookFromPreview.
    val respState = remember { mutableStateOf<ImportStateResp?>(null) }
    // Delegating through the holder means reads and writes here go to the same state object the
    // helper functions receive.
    var resp by respState
    val urlState = remember { mutableStateOf("") }
    var url by urlState
    val previewState = remember { mutableStateOf<ImportPreview?>(null) }
    var preview by previewState
    // Agreement stays local to this screen and only gates the transfer button. Editing the link,
    // pressing cancel or starting another import resets it.
    var agreed by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errState = remember { mutableStateOf("") }
    var err by errState
    // Holds the id of the draft the import created. 0 means nothing has been imported yet; any value
    // above 0 switches to the success view and is passed to onOpenDraft.
    val doneState = remember { mutableStateOf(0) }
    var done by doneState

    // Keyed on the token, so the effect restarts when the login changes. Any exception is
    // swallowed and a reply with `ok` false is ignored; in both cases `resp` keeps its previous
    // value and the fallbacks below stay in use.
    LaunchedEffect(token) {
        if (token.isNullOrEmpty()) return@LaunchedEffect
        try { BookApi.importState().also { if (it.ok) resp = it } } catch (_: Throwable) {}
    }

    // Returning early means none of the form is composed while signed out; the effect above has
    // already skipped its request for the same reason.
    if (token.isNullOrEmpty()) {
        Column(Modifier.fillMaxSize()) {
            BrandHeader("Перенести книгу", onBack)
            Box(Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Войдите, чтобы перенести свою книгу", color = muted, fontSize = 14.sp)
                    Spacer(Modifier.height(14.dp))
                    Button(onClick = onLogin, colors = ButtonDefaults.buttonColors(containerColor = brand)) {
                        Text("Войти")
                    }
                }
            }
        }
        return
    }

    // Checked before the form, so a positive draft id replaces the whole form until "Перенести
    // ещё" sets it back to 0.
    if (done > 0) {
        Column(Modifier.fillMaxSize()) {
            BrandHeader("Перенести книгу", onBack)
            Column(Modifier.fillMaxSize().padding(28.dp),
                   verticalArrangement = Arrangement.Center,
                   horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Книга перенесена", fontWeight = FontWeight.Bold, fontSize = 21.sp)
                Spacer(Modifier.height(8.dp))
                // err holds the server's message about the new draft; a blank one shows this
                // default sentence.
                Text(err.ifBlank { "Черновик создан и ушёл на модерацию." },
                     color = muted, fontSize = 14.sp)
                Spacer(Modifier.height(20.dp))
                Button(onClick = { onOpenDraft(done) }, colors = ButtonDefaults.buttonColors(containerColor = brand)) {
                    Text("Открыть черновик")
                }
                Spacer(Modifier.height(6.dp))
                // Clears every form field but leaves `resp` in place, so the old counter stays
                // visible until the refetch replaces it.
                TextButton(onClick = {
                    done = 0; url = ""; preview = null; agreed = false; err = ""
                    // Обновляем счётчик переносов за сутки
                    scope.launch {
                        try { BookApi.importState().also { if (it.ok) resp = it } } catch (_: Throwable) {}
                    }
                }) {
                    Text("Перенести ещё")
                }
            }
        }
        return
    }

    Column(Modifier.fillMaxSize()) {
        BrandHeader("Перенести книгу", onBack)

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.CloudDownload, null, Modifier.size(26.dp), tint = brand)
                Spacer(Modifier.width(10.dp))
                Text("Книга уже издана на другой площадке?", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
            // A null `resp`, a null list and an empty list all fall back to the two built-in
            // sites. For example, `["a", "b", "c"]` renders as "a и b и c".
            val sites = resp?.sites?.ifEmpty { null } ?: listOf("author.today", "litmarket.ru")
            Text(
                "Вставьте ссылку — подтянем обложку, описание и жанр, а вы поправите и опубликуете у нас. " +
                    "Поддерживаем ${sites.joinToString(" и ")}.",
                color = muted, fontSize = 13.5.sp
            )
            // The server note is shown only when it has visible text.
            resp?.note?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = accent, fontSize = 12.5.sp)
            }

            OutlinedTextField(
                value = url,
                onValueChange = { url = it.trim(); preview = null; agreed = false; err = "" },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Ссылка на книгу") },
                placeholder = { Text("https://") },
                enabled = !busy
            )

            // For example, `used24` = 3, `limit` = 3 and `left` = 0 give "Сегодня перенесено: 3 из
            // 3 — лимит на сутки исчерпан" in the error colour. Only this text reacts to the
            // limit.
            resp?.let { r ->
                Text(
                    "Сегодня перенесено: ${r.used24} из ${r.limit}" +
                        (if (r.left <= 0) " — лимит на сутки исчерпан" else ""),
                    fontSize = 12.sp,
                    color = if (r.left <= 0) MaterialTheme.colorScheme.error else muted
                )
            }

            // The check button exists only while there is no preview; once a preview arrives, the
            // confirmation block below takes its place.
            if (preview == null) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(
                        onClick = {
                            if (url.isBlank()) { err = "Вставьте ссылку на книгу"; return@Button }
                            busy = true; err = ""
                            scope.launch { loadImportPreview(urlState, previewState, respState, errState, busyState) }
                        },
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = brand)
                    ) {
                        Text(if (busy) "Проверяю…" else "Проверить")
                    }
                    if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = brand, strokeWidth = 2.dp)
                }
            }

            // `p` is the preview captured at composition, and it is exactly what the transfer
            // button hands to `createBookFromPreview`.
            preview?.let { p ->
                PreviewCard(p)

                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.error.copy(alpha = 0.06f))
                        .padding(14.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Warning, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.width(8.dp))
                        // The warning title, the disclaimer text and the agree label each come
                        // from `resp` when non-blank, and otherwise use the built-in Russian text.
                        Text(resp?.disclaimer_title?.takeIf { it.isNotBlank() } ?: "Перенос только своего творчества",
                             color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        resp?.disclaimer?.takeIf { it.isNotBlank() }
                            ?: "Перенося книгу, вы подтверждаете, что вы её автор. Чужие книги переносить запрещено: при малейшем подозрении в воровстве аккаунт и книги блокируются без предупреждения. Книга уйдёт в черновик и на модерацию.",
                        color = MaterialTheme.colorScheme.onSurface, fontSize = 12.5.sp
                    )

                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The switch is disabled while a request runs, so the agreement cannot
                        // change mid-transfer.
                        Switch(
                            checked = agreed,
                            onCheckedChange = { agreed = it },
                            enabled = !busy,
                            colors = SwitchDefaults.colors(checkedTrackColor = brand)
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(resp?.agree_label?.takeIf { it.isNotBlank() } ?: "Подтверждаю: это моя книга, я несу ответственность",
                             color = MaterialTheme.colorScheme.onSurface,
                             fontWeight = FontWeight.SemiBold, fontSize = 12.5.sp)
                    }
                }

                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Enabled only when nothing is running and the switch is on. `busy` and `err`
                    // are reset here, and the rest of the outcome is left to
                    // `createBookFromPreview` through the passed holders.
                    Button(
                        onClick = {
                            busy = true; err = ""
                            scope.launch { createBookFromPreview(p, errState, doneState, busyState) }
                        },
                        enabled = !busy && agreed,
                        colors = ButtonDefaults.buttonColors(containerColor = brand)
                    ) {
                        Text(if (busy) "Переношу…" else "Перенести")
                    }
                    // Cancel keeps the typed link but drops the preview and the agreement, which
                    // brings the check button back.
                    TextButton(onClick = { preview = null; agreed = false; err = "" }, enabled = !busy) {
                        Text("Отмена")
                    }
                    if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = brand, strokeWidth = 2.dp)
                }
            }

            // `err` serves two roles: here it is a red error, while in the success view it carries
            // the server's message. Requiring `done` == 0 keeps one role from showing in the
            // other's place.
            if (err.isNotEmpty() && done == 0) {
                Text(err, color = MaterialTheme.colorScheme.error, fontSize = 13.5.sp)
            }

            Spacer(Modifier.height(12.dp))
            Text(
                "Вашей площадки нет в списке? Напишите в поддержку — перенесём руками.",
                color = muted, fontSize = 12.sp
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun PreviewCard(p: ImportPreview) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Book3DCover(
                p.cover_url, p.title,
                Modifier.width(84.dp).aspectRatio(2f / 3f)
            )
            Spacer(Modifier.width(14.dp))
            // Weighted to take whatever width is left after the 84 dp cover and the 14 dp spacer,
            // so long titles wrap instead of pushing the cover out.
            Column(Modifier.weight(1f)) {
                Text(p.title.ifBlank { "Без названия" }, fontWeight = FontWeight.Bold, fontSize = 16.sp,
                     maxLines = 3, overflow = TextOverflow.Ellipsis,
                     color = MaterialTheme.colorScheme.onSurface)
                if (p.author.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(p.author, color = muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The source pill is always drawn, while the genre pill appears only for a
                    // non-blank genre. A blank genre instead triggers the hint further down.
                    LaPill(p.source, brand)
                    if (p.genre_name.isNotBlank()) LaPill(p.genre_name, accent)
                }
                Spacer(Modifier.height(8.dp))
                // For example, `chapters` = 12 with `volume_text` "X" gives "Глав на площадке: 12
                // ·  X". `chapters` = 0 with a blank `volume_text` gives "Глав: площадка не
                // показала".
                Text(
                    (if (p.chapters > 0) "Глав на площадке: ${p.chapters}" else "Глав: площадка не показала") +
                        (if (p.volume_text.isNotBlank()) "  ·  ${p.volume_text}" else ""),
                    color = muted, fontSize = 12.sp
                )
            }
        }
        if (p.chapters_note.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(p.chapters_note, color = muted, fontSize = 11.5.sp)
        }
        if (p.annotation.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            // The annotation is capped at 8 lines with an ellipsis, so a long description cannot
            // stretch the card indefinitely.
            Text(p.annotation, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp,
                 maxLines = 8, overflow = TextOverflow.Ellipsis)
        }
        if (p.genre_name.isBlank()) {
            Spacer(Modifier.height(8.dp))
            Text("Жанр не распознали — выберите его в редакторе книги.", color = accent, fontSize = 11.5.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Перенесётся именно это. Название, описание и жанр можно поправить после переноса.",
            color = muted, fontSize = 11.5.sp
        )
    }
}

/** Вход на экран импорта. */
@Composable
fun ImportBookEntry(onClick: () -> Unit) {
    // The first padding sits outside the clip and border, giving the row a margin. `clickable`
    // comes after the background but before the inner padding, so taps anywhere inside the
    // bordered area register. The site names in the subtitle are fixed text, not taken from
    // `resp`.
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, brand.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .background(brand.copy(alpha = 0.07f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.CloudDownload, null, Modifier.size(24.dp), tint = brand)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Перенести книгу с другой площадки", color = MaterialTheme.colorScheme.onSurface,
                 fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Spacer(Modifier.height(2.dp))
            Text("author.today и litmarket.ru — по ссылке, только свои книги",
                 color = muted, fontSize = 11.5.sp)
        }
        Text("→", color = brand, fontWeight = FontWeight.Bold, fontSize = 18.sp)
    }
}
