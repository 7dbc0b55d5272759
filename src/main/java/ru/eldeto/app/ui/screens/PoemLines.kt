/*
 * Renders poem previews as tappable cards and groups them under a titled header. PoemLinesBlock
 * builds one PoemLinesRow per item and wraps the per-poem callback in a lambda that passes that
 * item back. Each card and the "more" link play the feedback from rememberTapFeedback before
 * invoking their callback. The block draws nothing for an empty list, and a row falls back to a
 * placeholder title or a second author field when data is blank.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.data.PoemItem
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * Строка «стихотворение»: название (bold) → автор (если [showAuthor]) → первые [maxLines] строк →
 * мета «❤ лайки · 👁 просмотры · 💬 комменты».
 */
@Composable
fun PoemLinesRow(
    p: PoemItem,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    showAuthor: Boolean = true,
    maxLines: Int = 2,
) {
    // tap() runs before onOpen() in the click handler, so the feedback plays first.
    val tap = rememberTapFeedback()
    // Modifier order matters here: clip comes before background so the surface fill is rounded,
    // and clickable comes before padding so the padded area is tappable too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable { tap(); onOpen() }
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, fill = false) lets a long title shrink and ellipsize, leaving room for
            // the headphones icon, without stretching a short title, so the icon sits right after
            // the text.
            Text(
                text = p.title.ifBlank { "Без названия" },
                modifier = Modifier.weight(1f, fill = false),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.5.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The icon shows only when has_audio equals exactly 1. Any other value hides it.
            if (p.has_audio == 1) {
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Filled.Headphones, "Озвучено", Modifier.size(13.dp), tint = accent)
            }
        }
        // poet wins over author.name. If both are blank, the author line is skipped even when
        // showAuthor is true.
        val poet = p.poet.ifBlank { p.author.name }
        if (showAuthor && poet.isNotBlank()) {
            Text(poet, modifier = Modifier.padding(top = 1.dp), color = muted, fontSize = 11.5.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }

        // первые строки стихотворения
        val lines = p.lines.take(maxLines)
        // With maxLines = 2 and five stored lines, take() keeps two, joined by "\n". The Text cap
        // of 2 still applies, so if the first line wraps, the second may be cut off with an
        // ellipsis.
        if (lines.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                lines.joinToString("\n"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp, lineHeight = 19.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines,
            )
        }

        // Likes and views are always shown, even at zero. Comments appear only when the count is
        // positive.
        Spacer(Modifier.height(7.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            PoemNum(Icons.Filled.FavoriteBorder, p.votes_up)
            Spacer(Modifier.width(12.dp))
            PoemNum(Icons.Filled.Visibility, p.views)
            if (p.comments > 0) {
                Spacer(Modifier.width(12.dp))
                PoemNum(Icons.Filled.ChatBubbleOutline, p.comments)
            }
        }
    }
}

/**
 * Блок стихотворений: заголовок + список [PoemLinesRow]. Пустой список — ничего не рисуется.
 * [onMore] с непустым [moreLabel] → ссылка справа от заголовка.
 */
@Composable
fun PoemLinesBlock(
    title: String,
    poems: List<PoemItem>,
    onOpenPoem: (PoemItem) -> Unit,
    modifier: Modifier = Modifier,
    showAuthor: Boolean = true,
    moreLabel: String = "",
    onMore: (() -> Unit)? = null,
) {
    // Returning here means an empty list produces no header either.
    if (poems.isEmpty()) return
    val tap = rememberTapFeedback()
    Column(modifier = modifier.fillMaxWidth()) {
        // шапка блока: заголовок + ссылка [moreLabel]
        Row(
            Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f) gives the title all remaining width, which pushes the link to the right
            // edge.
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 19.sp, fontWeight = FontWeight.ExtraBold,
            )
            // Both conditions are needed: with the default empty moreLabel, the link stays hidden
            // even when onMore is set.
            if (onMore != null && moreLabel.isNotBlank()) {
                Text(
                    moreLabel,
                    modifier = Modifier
                        .clickable { tap(); onMore() }
                        .padding(start = 8.dp, bottom = 2.dp),
                    color = brand,
                    fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (p in poems) {
                // Rows get the default maxLines of 2. Each lambda captures its own p, so a tap
                // reports the poem on that card.
                PoemLinesRow(p = p, onOpen = { onOpenPoem(p) }, showAuthor = showAuthor)
            }
        }
    }
}
