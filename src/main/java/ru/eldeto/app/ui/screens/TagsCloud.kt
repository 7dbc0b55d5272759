/*
 * Shows book topics in two places, a compact scrolling strip and a full searchable bottom sheet,
 * and loads them through loadTags. Both views take the current topic as `selected` and compare it
 * case-insensitively. In the strip, that topic is taken out of the ordinary pills and drawn first
 * as a filled chip. Taps only report a tag string through onPick, or call onAll in the strip, so
 * the caller owns the selection. The sheet fetches its own larger list when it opens and filters
 * it locally as the user types.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.data.Net
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * Builds the request from Net.base with the action=tags and limit query parameters, decodes the
 * body as TagsResp and returns only its items. Any exception from the request or from decoding
 * reaches the caller uncaught.
 */
suspend fun loadTags(limit: Int = 40): List<TagItem> =
    Net.json.decodeFromString<TagsResp>(Net.getString("${Net.base}book_api.php?action=tags&limit=$limit")).items

/** Компактная горизонтальная «полоса тем»: один тап по теме фильтрует каталог.
 *  Активная тема — первой со сбросом (✕). */
@Composable
fun TagCloudRow(tags: List<TagItem>, selected: String, onPick: (String) -> Unit, onAll: () -> Unit) {
    // The strip is skipped only when there are no tags and no selection. With a selection but an
    // empty list it still renders, so the active chip stays visible.
    if (tags.isEmpty() && selected.isBlank()) return
    val tap = rememberTapFeedback()
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Темы книг", Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("Все темы →",
                Modifier.clickable { tap(); onAll() }.padding(start = 8.dp, top = 2.dp, bottom = 2.dp),
                color = brand, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        }
        LazyRow(contentPadding = PaddingValues(vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // The active chip passes the selected value itself to onPick, through the same
            // callback the other pills use.
            if (selected.isNotBlank()) item {
                Row(Modifier.background(brand, RoundedCornerShape(50)).clickable { tap(); onPick(selected) }
                    .padding(start = 12.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(selected, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1)
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Filled.Close, "Снять тему", Modifier.size(14.dp), tint = Color.White)
                }
            }
            // Drops the selected tag, ignoring case, so it does not appear twice. With key = null,
            // items are tracked by position.
            items(tags.filterNot { it.tag.equals(selected, true) }, key = null) { tg ->
                TagPill(tg) { tap(); onPick(tg.tag) }
            }
        }
    }
}

@Composable
private fun TagPill(tg: TagItem, onClick: () -> Unit) {
    Row(Modifier
        .border(1.dp, muted.copy(alpha = 0.35f), RoundedCornerShape(50))
        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(50))
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(tg.tag, color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.width(5.dp))
        // Shows the tag's book count as a small muted label after the name.
        Text(tg.books.toString(), color = muted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/** Полный список тем (BottomSheet) с поиском: размер шрифта зависит от веса темы;
 *  выбранная тема подсвечена, тап по теме передаётся в onPick. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TagsSheet(selected: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var all by remember { mutableStateOf<List<TagItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var q by remember { mutableStateOf("") }
    // Runs once while the sheet stays in composition and asks for up to 300 tags rather than the
    // default 40. A failed load is swallowed, and `all` stays empty. Loading is cleared either
    // way, so a failure ends in the "Ничего не нашлось" message rather than an endless spinner.
    LaunchedEffect(Unit) {
        runCatching { loadTags(300) }.onSuccess { all = it }
        loading = false
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 22.dp)) {
            Text("Все темы книг", fontSize = 17.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 4.dp))
            Text("Выберите тему — каталог покажет книги по ней", color = muted, fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 10.dp))
            OutlinedTextField(q, { q = it }, modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Найти тему") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true)
            Spacer(Modifier.height(10.dp))
            // Recomputed only when the query or the loaded list changes. Trimming lets a query
            // like "  art " match "Art". A blank query shows the whole list.
            val shown = remember(q, all) {
                val ql = q.trim()
                if (ql.isBlank()) all else all.filter { it.tag.contains(ql, ignoreCase = true) }
            }
            // Loading is checked first, so the empty initial list is not reported as "nothing
            // found" before the request finishes.
            if (loading) {
                CenterLoading(Modifier.heightIn(min = 120.dp))
            } else if (shown.isEmpty()) {
                Text("Ничего не нашлось", color = muted, modifier = Modifier.padding(14.dp))
            } else {
                // Облако тегов через FlowRow: размер шрифта зависит от веса темы.
                Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                    FlowRow(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Uses the same case-insensitive match as the strip, so the highlighted
                        // tag agrees with the chip shown there.
                        shown.forEach { tg ->
                            val isSel = tg.tag.equals(selected, ignoreCase = true)
                            // Font size grows with the tag's weight: a weight of 0 gives 13 sp and
                            // a weight of 1 gives 21 sp. The tap only calls onPick and does not
                            // call onDismiss itself.
                            Text(tg.tag,
                                Modifier.background(if (isSel) brand else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(50))
                                    .clickable { onPick(tg.tag) }.padding(horizontal = 12.dp, vertical = 6.dp),
                                color = if (isSel) Color.White else MaterialTheme.colorScheme.onSurface,
                                fontSize = (13 + tg.weight * 8).sp,
                                fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
                                maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}
