/*
 * Shows a ranked list of top authors for a selected time period, fetched as JSON from the book
 * API. TopAuthorsScreen keeps the period, last response, loading flag, error text and a retry
 * counter in remembered state. A LaunchedEffect keyed on period and retry calls loadTopAuthors,
 * which fetches through Net and decodes into TopAuthorsResp. Tapping a period chip changes the
 * period, which restarts the load. Each item becomes a TopAuthorRow card, tinted by rankColor,
 * with counts grouped by formatThousands. The previous response is not cleared before a reload, so
 * the old list stays on screen until a new one arrives.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.eldeto.app.data.Net
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

/**
 * These chips are used when the response is missing or lists no periods. Their keys are the values
 * sent as the period query parameter.
 */
private val FALLBACK_PERIODS = listOf(
    TopPeriod("1w", "Неделя"), TopPeriod("1m", "Месяц"), TopPeriod("6m", "Полгода"),
    TopPeriod("1y", "Год"), TopPeriod("all", "Всё время")
)

/**
 * Builds the request URL, fetches the body as a string and decodes it with the shared Net.json
 * instance. A network or decoding failure propagates to the runCatching in the caller.
 */
private suspend fun loadTopAuthors(period: String): TopAuthorsResp {
    // The period key is inserted into the query as given, and the result is capped at 50 authors.
    val out = Net.getString(Net.base + "book_api.php?action=top_authors&period=$period&limit=50")
    return Net.json.decodeFromString(out)
}

@Composable
fun TopAuthorsScreen(onBack: () -> Unit, onOpenAuthor: (Int) -> Unit) {
    // The default key matches one of the fallback chips, so a chip is highlighted before any
    // response arrives.
    var period by remember { mutableStateOf("6m") }
    var data by remember { mutableStateOf<TopAuthorsResp?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // ErrorView increments this counter to re-key the LaunchedEffect, so the same period loads
    // again without being changed.
    var retry by remember { mutableStateOf(0) }
    val tapFeedback = rememberTapFeedback()

    // A change to period or retry cancels the running load and starts a new one. Data is
    // deliberately left untouched here so the last list can keep showing.
    LaunchedEffect(period, retry) {
        loading = true; error = null
        runCatching { loadTopAuthors(period) }
            .onSuccess { data = it; loading = false }
            .onFailure { error = it.friendlyError(); loading = false }
    }

    val authors = data?.items ?: emptyList()
    // A null response or an empty periods list both fall back to FALLBACK_PERIODS.
    val periods = data?.periods?.ifEmpty { FALLBACK_PERIODS } ?: FALLBACK_PERIODS

    Column(Modifier.fillMaxSize()) {
        BrandHeader("Топ авторов", onBack)
        Text("Лучшие авторы по просмотрам и оценкам",
            Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp),
            color = muted, fontSize = 12.5.sp)

        LazyRow(
            contentPadding = PaddingValues(12.dp, 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A chip counts as active when its key equals the current period. Tapping it plays tap
            // feedback, then sets the period, which triggers a reload through the effect.
            items(periods) { p ->
                val active = p.key == period
                Text(p.label,
                    Modifier.clip(RoundedCornerShape(50))
                        .background(if (active) brand else muted.copy(.15f))
                        .clickable { tapFeedback(); period = p.key }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    color = if (active) Color.White else MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
            }
        }

        when {
            // The spinner and error views replace the list only when nothing is loaded yet. During
            // a reload or after a failed reload, the stale list stays visible and the error is not
            // shown.
            loading && authors.isEmpty() -> CenterLoading()
            error != null && authors.isEmpty() -> ErrorView(error!!) { retry++ }
            // This branch is reached after a successful load that returned no items.
            authors.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("За этот период данных пока нет.\nПопробуйте другой срез.",
                    Modifier.padding(32.dp), color = muted, fontSize = 14.sp,
                    textAlign = TextAlign.Center)
            }
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // Tapping a row opens the author by item id, after tap feedback.
                items(authors) { author ->
                    TopAuthorRow(author) { tapFeedback(); onOpenAuthor(author.id) }
                }
            }
        }
    }
}

/**
 * Ranks 1 to 3 get distinct podium colors, and every other rank, including zero or negative, uses
 * muted.
 */
private fun rankColor(rank: Int): Color = when (rank) {
    1 -> gold
    2 -> Color(0xFF9AA0AC)
    3 -> Color(0xFFCD7F32) // бронза
    else -> muted
}

@Composable
private fun TopAuthorRow(item: TopAuthorItem, onClick: () -> Unit) {
    val rankColor = rankColor(item.rank)
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 32dp width keeps avatars and names aligned for one- and two-digit ranks, and
        // the top three get a larger font.
        Text("${item.rank}", Modifier.width(32.dp),
            color = rankColor, fontSize = if (item.rank <= 3) 21.sp else 17.sp,
            fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Spacer(Modifier.width(6.dp))
        Box(
            Modifier.size(52.dp).clip(CircleShape).background(muted.copy(.15f)),
            contentAlignment = Alignment.TopStart
        ) {
            // With a blank avatar, only the muted circular background shows as a placeholder.
            if (item.avatar.isNotBlank()) {
                AsyncImage(model = item.avatar, contentDescription = item.name, modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.name, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // The verified flag is an integer, and only the value 1 shows the badge.
                if (item.verified == 1) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Filled.Verified, contentDescription = "Подтверждённый автор",
                        modifier = Modifier.size(14.dp), tint = brand)
                }
            }
            // For example, username "ivan", 3 books and rating 4.5 give "@ivan · 3 " followed by
            // the word plural returns, then " · ★ 4.50". The username part is skipped when blank,
            // and the rating part is skipped when it is not positive.
            val sub = buildString {
                if (item.username.isNotBlank()) append("@${item.username} · ")
                append("${item.books} ${plural(item.books, "книга", "книги", "книг")}")
                if (item.rating > 0) append(" · ★ %.2f".format(item.rating))
            }
            Text(sub, Modifier.padding(top = 2.dp), color = muted, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The reputation line appears only for a positive value, so rows without reputation
            // are one line shorter.
            if (item.rep > 0) {
                Text("репутация ${formatThousands(item.rep)}",
                    Modifier.padding(top = 1.dp), color = muted.copy(.8f), fontSize = 10.5.sp,
                    maxLines = 1)
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(formatThousands(item.views), color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            Text("просмотров", color = muted, fontSize = 9.5.sp)
            // Likes appear under the views only when positive, with the word form chosen by plural
            // from the three given forms.
            if (item.likes > 0) {
                Text("${formatThousands(item.likes)} ${plural(item.likes, "лайк", "лайка", "лайков")}",
                    Modifier.padding(top = 3.dp), color = muted, fontSize = 9.5.sp)
            }
        }
    }
}

// Разбивает число на разряды пробелами: 12345 -> "12 345"
private fun formatThousands(n: Int): String {
    // A space goes before each digit whose distance from the end is a multiple of three, skipping
    // the first. For 1234567 (length 7), spaces go before i=1 (6 left) and i=4 (3 left), giving "1
    // 234 567".
    val s = n.toString()
    val sb = StringBuilder()
    for (i in s.indices) {
        if (i > 0 && (s.length - i) % 3 == 0) sb.append(' ')
        sb.append(s[i])
    }
    return sb.toString()
}
