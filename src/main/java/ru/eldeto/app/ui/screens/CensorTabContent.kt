/*
 * Renders a text-check panel inside a column: an intro line, a horizontal picker of the user's
 * books, a button that starts the check, a waiting note, and the result as per-topic percentage
 * bars with an optional summary. The selection, result and busy flag live in state holders passed
 * in by the caller. The same holders go to runCensorCheck, so it and this screen share one state.
 * Picking a book or starting a check clears the old result and calls onTap, and the check runs in
 * the caller's coroutine scope.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.eldeto.app.data.CensorResp
import ru.eldeto.app.data.PromoBookRef
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

/**
 * As an extension on ColumnScope, every element goes straight into the caller's Column instead of
 * a wrapper of its own.
 */
@Composable
private fun ColumnScope.CensorTabContent(
    books: List<PromoBookRef>,
    onTap: () -> Unit,
    scope: CoroutineScope,
    selState: MutableIntState,
    resState: MutableState<CensorResp?>,
    busyState: MutableState<Boolean>,
) {

    // Delegated locals read and write the passed holders, so assigning sel, resp or busy changes
    // the caller's state and triggers recomposition.
    var sel by selState
    var resp by resState
    var busy by busyState

    Text(
        "Проверка текста книги на запрещённые и рисковые темы перед публикацией — помогает " +
            "пройти модерацию с первого раза.",
        color = muted, fontSize = 13.sp,
    )

    // With no books, only the intro and a hint are shown, and the early return skips the picker,
    // the button and any leftover result.
    if (books.isEmpty()) {
        Spacer(Modifier.height(10.dp))
        Text("Сначала опубликуйте книгу — проверять пока нечего.", color = muted, fontSize = 13.sp)
        return
    }

    Spacer(Modifier.height(10.dp))
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(books) { b ->
            val selected = sel == b.id
            CensorBookItem(b.title, b.cover, selected) {
                // A new selection drops the previous result, because that result belonged to the
                // book chosen before.
                sel = b.id
                resp = null
                onTap()
            }
        }
    }

    Spacer(Modifier.height(10.dp))
    // The click guard treats a non-positive sel as nothing selected. Together with enabled =
    // !busy, it stops a second launch while one is running.
    Button(
        onClick = {
            if (!busy && sel > 0) {
                // busy is set before launching, so the button disables at once. The holders
                // themselves, not the delegated locals, are passed on, so the coroutine can update
                // them.
                busy = true; resp = null; onTap()
                scope.launch {
                    runCensorCheck(selState, resState, busyState)
                }
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth().height(46.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = gold)
    ) { CensorButtonLabel(busyState) }
    if (busy) {
        Spacer(Modifier.height(8.dp))
        Text(
            "ИИ анализирует текст книги — это может занять до минуты…",
            color = muted, fontSize = 12.sp
        )
    }

    // Nothing is drawn until a response exists. If ok is false, the error text e is shown, or a
    // fallback message when it is blank.
    resp?.let { r ->
        Spacer(Modifier.height(12.dp))
        if (!r.ok) {
            Text(
                r.e.ifBlank { "Не удалось проверить" },
                color = Color(0xFFD64545), fontSize = 13.sp
            )
        } else {
            r.topics.forEach { t ->
                val c = when {
                    // Colour bands: 50 and above is red, 20 to 49 is gold, and below 20 is brand.
                    // For example, 35 colours both the label and the bar gold.
                    t.percent >= 50 -> Color(0xFFD64545); t.percent >= 20 -> gold; else -> brand
                }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            t.name, color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        Text("${t.percent}%", color = c, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(3.dp))
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(muted.copy(alpha = 0.18f))
                    ) {
                        // The percent is clamped to 0..100 and turned into a width fraction: 35
                        // gives 0.35 and 140 gives 1.0. The 0.02 floor keeps a 0% topic visible as
                        // a thin sliver.
                        val f = (t.percent.coerceIn(0, 100)) / 100f
                        Box(
                            Modifier
                                .fillMaxWidth(f.coerceAtLeast(0.02f))
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(c)
                        )
                    }
                }
            }
            // A blank summary adds neither text nor spacing.
            if (r.summary.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    r.summary,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Результат носит ознакомительный характер.",
                color = muted, fontSize = 11.sp
            )
        }
    }
}
