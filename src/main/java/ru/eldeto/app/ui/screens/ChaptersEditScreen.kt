/*
 * Loads one book's chapters through BookApi.myChapters and shows them as a tappable list, with a
 * floating button for adding a chapter. The load runs in a LaunchedEffect keyed on bookId and a
 * reload counter, so the retry in the error view reruns it by incrementing that counter. Three
 * state values drive the layout: the list (null until the first success), the error text and the
 * counter. Both tapping a row and the add button go through onOpenChapter(bookId, chapterId), and
 * the add button passes 0 as the id.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.MyChapter
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

@Composable
fun ChaptersEditScreen(bookId: Int, onBack: () -> Unit, onOpenChapter: (Int, Int) -> Unit) {
    var chapters by remember { mutableStateOf<List<MyChapter>?>(null) }
    var err by remember { mutableStateOf("") }
    var reload by remember { mutableStateOf(0) }
    // A change to either key cancels the running load and starts a new one.
    LaunchedEffect(bookId, reload) {
        // The error is cleared before each attempt but the list is not. On a first retry the list
        // is still null, so a spinner shows; later reloads keep showing the old list until the
        // call returns.
        err = ""
        // A failure leaves chapters unchanged and only sets the error text.
        runCatching { BookApi.myChapters(bookId) }.onSuccess { chapters = it.items }
            .onFailure { err = "Не удалось загрузить главы" }
    }
    Scaffold(floatingActionButton = {
        ExtendedFloatingActionButton(onClick = { onOpenChapter(bookId, 0) },
            icon = { Icon(Icons.Default.Add, null) }, text = { Text("Глава") },
            containerColor = brand, contentColor = Color.White)
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(bottom = pad.calculateBottomPadding())) {
            BrandHeader("Главы", onBack)
            // Local copies are needed because a delegated state property cannot be smart-cast,
            // while ch0 can be treated as non-null in the later branches.
            val err0 = err
            val ch0 = chapters
            when {
                // The error is checked first, so it replaces any list loaded earlier.
                err0.isNotEmpty() -> ErrorView(err0) { reload++ }
                ch0 == null -> CenterLoading()
                ch0.isEmpty() -> Box(Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
                    Text("Глав пока нет. Добавьте первую!", color = muted, fontSize = 14.sp)
                }
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 92.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying rows by chapter id keeps each row's identity when a reload changes
                    // the order or contents.
                    items(ch0, key = { it.id }) { ch -> ChapterRowEdit(ch) { onOpenChapter(bookId, ch.id) } }
                }
            }
        }
    }
}

@Composable
private fun ChapterRowEdit(c: MyChapter, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
        .clickable { onClick() }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The chapter's idx value is shown as its number.
        Text("${c.idx}", color = muted, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 12.dp))
        Column(Modifier.weight(1f)) {
            Text(c.title.ifBlank { "Без названия" }, color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            // The colour depends only on publish_ts, while the text comes from publish_at and
            // status, so the two can disagree.
            Text(chapterState(c), color = if (c.publish_ts > 0) accent else muted, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
        }
        Text("${c.char_count} зн.", color = muted, fontSize = 11.sp)
    }
}

// A full publish_at timestamp is shown as day.month and time; otherwise the status is shown.
private fun chapterState(c: MyChapter): String {
    val pa = c.publish_at
    // The length check guards the substring calls. For input shaped like "YYYY-MM-DD hh:mm…" the
    // result is "выйдет DD.MM в hh:mm".
    if (pa.length >= 16) {
        val day = pa.substring(0, 10).split("-"); val tm = pa.substring(11, 16)
        // A date part that doesn't split into exactly three pieces falls through to the status
        // text.
        if (day.size == 3) return "выйдет ${day[2]}.${day[1]} в $tm"
    }
    // Only status 1 gives the published label; every other value reads as a draft.
    return if (c.status == 1) "опубликована" else "черновик"
}
