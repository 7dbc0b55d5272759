/*
 * Renders one row of the radio track list as a Card. The lazy list calls invoke with a row index,
 * and the row reads the RadioTrack at that index. It shows a number or play marker, the cover, the
 * title lines, a play count and a duration. The row is highlighted when it is the current index
 * and radio mode is on. A tap goes through RadioTrackClick, which hands the shared tracks and
 * showMood states to startAt.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.eldeto.app.data.RadioTrack
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.cardBg
import ru.eldeto.app.ui.theme.muted

/**
 * Every index the list requests must hold a RadioTrack. curIdx and plays are read during
 * composition, so changes to them recompose the rows that depend on them.
 */
internal class RadioItemContent(
    private val items: List<Any?>, // RadioTrack items shown in the list
    private val isRadio: Boolean,
    private val context: Context,
    private val curIdx: State<Int>,
    private val tracks: MutableState<List<RadioTrack>>,
    private val showMood: MutableState<Boolean>,
    private val plays: SnapshotStateMap<Int, Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // Throws ClassCastException for any item that is not a RadioTrack, null included.
        val t = items[idx] as RadioTrack
        // Both conditions must hold, so when isRadio is false no row is marked current, even if
        // curIdx equals idx.
        val isCur = idx == curIdx.value && isRadio
        // The click handler is remembered with idx and context as keys, so a new RadioTrackClick
        // is built only when one of them changes.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .noRippleClick(remember(idx, context) { RadioTrackClick(idx, context, tracks, showMood) }),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isCur) Color(0x14C64D53) else cardBg,
            ),
        ) {
            Row(
                modifier = Modifier.padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Номер / играет
                Text(
                    if (isCur) "▶" else "${idx + 1}",
                    modifier = Modifier.width(26.dp),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (isCur) brand else muted,
                )
                // Coil loads the cover asynchronously. The light background fills the 32×46 slot
                // while the image is loading or missing.
                AsyncImage(
                    model = t.cover,
                    contentDescription = t.book,
                    modifier = Modifier
                        .size(width = 32.dp, height = 46.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFFEDEDF2)),
                )
                // weight(1f) gives the text column the leftover width, which keeps the play count
                // and duration at the row's right end.
                Column(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each text line is capped at one line and ellipsized, so the row height does
                    // not grow with long titles.
                    Text(t.book, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Produces text such as "Chapter 3 · Author Name".
                    Text(
                        "${t.chapter} · ${t.author}",
                        fontSize = 12.sp,
                        color = muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Shown only when narrator has at least one non-whitespace character.
                    if (t.narrator.isNotBlank()) {
                        Text(
                            "🎙 ${t.narrator}",
                            fontSize = 11.sp,
                            color = Color(0xFF2E9E46),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Counts are keyed by chapter_id, not by row index. A chapter missing from the map
                // counts as 0, and a zero hides the badge.
                val pc = plays[t.chapter_id] ?: 0
                if (pc > 0) {
                    Text(
                        "🎧 ${radioFmtCount(pc)}",
                        fontSize = 10.5.sp,
                        color = muted,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                }
                // A track whose dur is zero or negative shows no duration text.
                if (t.dur > 0) {
                    Text(
                        radioFmtDur(t.dur),
                        fontSize = 11.5.sp,
                        color = muted,
                    )
                }
            }
        }
    }
}

/** A track row's tap: the feed becomes the radio playlist, started from that row. */
private class RadioTrackClick(
    private val idx: Int,
    private val ctx: Context,
    private val tracks: MutableState<List<RadioTrack>>,
    private val showMood: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The tapped row's idx becomes the starting position passed to startAt.
     */
    override fun invoke() = startAt(ctx, tracks, showMood, idx)
}
