/*
 * Renders the header of a single poem page as one lazy-list item: the title, then the people line,
 * then a muted genre-and-date line. The people line takes one of two shapes. If a poet is set, the
 * poet shows as plain text with a small publisher link under it. Otherwise the publishing author
 * gets a full row with an avatar or initial and an optional verified badge. Every clickable author
 * element goes through one shared lambda that calls tap and then onOpenAuthor.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.eldeto.app.data.PoemFull
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * Шапка отдельной страницы стиха: название + поэт/автор + под ними жанр·дата.
 */
class PoemBodyItem(
    private val full: PoemFull,
    private val tap: () -> Unit,
    private val onOpenAuthor: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item() {
        Column(modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, top = 16.dp)) {
            // A blank or whitespace-only title falls back to the placeholder text.
            Text(full.title.ifBlank { "Без названия" }, color = MaterialTheme.colorScheme.onSurface,
                fontSize = 23.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 30.sp)
            Spacer(Modifier.height(10.dp))
            val contrib = full.poet.trim()
            // Remembered with full, tap and onOpenAuthor as keys, so the lambda is rebuilt only
            // when one of them changes. If the author id is zero or negative, every click is
            // silently ignored, although avatars and names still render as clickable.
            val onAuthor = remember(full, tap, onOpenAuthor) { { if (full.author.id > 0) { tap(); onOpenAuthor(full.author.id) } } }
            // The trimmed poet decides the layout: any non-blank poet selects the poet branch, and
            // an empty one falls through to the single-author row.
            if (contrib.isNotBlank()) {
                // Поэт — простым текстом, автор публикации — с переходом в профиль
                Text(contrib, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // The publisher line is skipped entirely when the author name is blank, even if an
                // avatar exists.
                if (full.author.name.isNotBlank()) {
                    Spacer(Modifier.height(5.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (full.author.avatar.isNotBlank()) {
                            AsyncImage(full.author.avatar, full.author.name, Modifier.size(18.dp).clip(CircleShape).clickable { onAuthor() }, contentScale = ContentScale.Crop)
                        }
                        Spacer(Modifier.width(6.dp))
                        Text("публикация: ${full.author.name}",
                            color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.clickable { onAuthor() })
                    }
                }
            } else {
                // один автор
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (full.author.avatar.isNotBlank()) {
                        AsyncImage(full.author.avatar, full.author.name, Modifier.size(30.dp).clip(CircleShape).clickable { onAuthor() }, contentScale = ContentScale.Crop)
                    } else {
                        // Without an avatar, a tinted circle shows the first letter of the name in
                        // upper case; an empty name leaves the circle blank.
                        Box(Modifier.size(30.dp).clip(CircleShape).background(brand.copy(alpha = 0.15f)).clickable { onAuthor() }, contentAlignment = Alignment.Center) {
                            Text(full.author.name.take(1).uppercase(), color = brand, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(Modifier.width(9.dp))
                    Text(full.author.name.ifBlank { "Автор" }, color = brand, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        // ограничиваем одной строкой с многоточием и не даём занимать всю ширину.
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false).clickable { onAuthor() })
                    // Only the exact value 1 shows the badge.
                    if (full.author.verified == 1) {
                        Spacer(Modifier.width(4.dp))
                        Icon(Icons.Filled.Verified, null, Modifier.size(13.dp), tint = brand)
                    }
                }
            }
            // A non-blank year takes priority over the formatted created date, and blank parts are
            // dropped before joining. For example, genre "A" and year "1921" give "A  ·  1921".
            val meta = listOfNotNull(full.genre.takeIf { it.isNotBlank() }, full.year.takeIf { it.isNotBlank() } ?: fmtPoemDate(full.created).takeIf { it.isNotBlank() }).joinToString("  ·  ")
            // If genre, year and formatted date are all blank, the spacer and text are omitted.
            if (meta.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(meta, color = muted, fontSize = 12.sp)
            }
        }
    }
}
