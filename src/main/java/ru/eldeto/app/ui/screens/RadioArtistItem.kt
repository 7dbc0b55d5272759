/*
 * Renders one row of a chapter list inside a lazy list. The invoke extension takes an index into
 * items and compares that chapter's id with curTrackId to decide highlighting. It then lays out a
 * position marker, the title, the book title, a play count and a duration. The click handler comes
 * from RadioArtistStartChapter, given the index plus the shared resp, author, covers, context and
 * noteState. Play counts read playsLive first, so changes to that snapshot map recompose the row
 * with fresh numbers.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * One instance serves every row, and invoke reads items[i] directly, so each index the lazy list
 * passes in must be inside items.
 */
internal class RadioArtistItem(
    private val items: List<RaChapter>,
    private val curTrackId: Int,
    private val resp: RaResp,
    private val author: RaAuthor,
    private val covers: Map<Int, String>,
    private val context: Context,
    private val noteState: MutableState<String>,
    private val playsLive: SnapshotStateMap<Int, Int>
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val t = items[i]
        val isCur = t.id == curTrackId
        // Remembered so the handler keeps its identity across recompositions; it is rebuilt only
        // when resp, author, covers, context or the index changes.
        val onClick = remember(resp, author, covers, context, i) {
            RadioArtistStartChapter(i, resp, context, noteState, author, covers)
        }
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = onClick)
                .background(if (isCur) Color(0x14C64D53) else Color.Transparent)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The current chapter shows a play marker and the others show a 1-based position, so
            // index 0 reads "1".
            Text(
                if (isCur) "▶" else "${i + 1}", modifier = Modifier.width(26.dp),
                color = if (isCur) brand else muted, fontSize = 12.sp, fontWeight = FontWeight.Bold
            )
            // Weight 1 gives this column the width left after the fixed 26dp marker and the
            // trailing labels.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    t.title, color = if (isCur) brand else MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Text(t.book_title, color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Prefer the live play count when one has been recorded for this chapter.
            val pc = playsLive[t.id] ?: t.plays
            // A count of zero or less hides the label, for example a chapter with plays 0 and no
            // live entry.
            if (pc > 0) {
                Text("🎧 ${radioFmtCount(pc)}", modifier = Modifier.padding(start = 8.dp), color = muted, fontSize = 10.5.sp)
            }
            if (t.dur > 0) {
                Text(
                    radioFmtDur(t.dur), modifier = Modifier.padding(start = 8.dp),
                    color = muted, fontSize = 11.5.sp
                )
            }
        }
    }
}
