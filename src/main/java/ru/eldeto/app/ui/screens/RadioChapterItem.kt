/*
 * Draws one chapter row in a book's chapter list and reacts to taps on it. The row is tinted, and
 * its number is swapped for a play glyph, when its chapter_id matches the current track. A tap
 * either jumps within the playlist already loaded or builds a fresh radio playlist from every
 * chapter in resp and plays row i. In both cases chaptersFor and chaptersData are then reset.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.audio.AudioController
import ru.eldeto.app.audio.AudioService
import ru.eldeto.app.data.Net
import ru.eldeto.app.data.RadioChapter
import ru.eldeto.app.data.RadioChaptersResp
import ru.eldeto.app.data.RadioTrack
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * playIndex(i) indexes the playlist built from resp.chapters, so items must list the same chapters
 * in the same order.
 */
class RadioChapterItem(
    private val items: List<RadioChapter>,
    private val cur: RadioTrack?,
    private val ctx: Context,
    private val resp: RadioChaptersResp,
    private val tracks: MutableState<List<RadioTrack>>,
    private val showMood: MutableState<Boolean>,
    private val chaptersFor: MutableState<Int>,
    private val chaptersData: MutableState<RadioChaptersResp?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ch = items[i]
        // A null cur highlights no row.
        val isCur = cur != null && cur.chapter_id == ch.chapter_id
        Row(
            Modifier.fillMaxWidth()
                .background(if (isCur) Color(0x14C64D53) else Color.Transparent)
                .noRippleClick {
                    // если глава уже есть в текущем плейлисте — просто переходим к ней
                    val idxInTracks = tracks.value.indexOfFirst { it.chapter_id == ch.chapter_id }
                    // indexOfFirst returns -1 when the chapter is not in tracks, which sends the
                    // tap to the rebuild branch.
                    if (idxInTracks >= 0) {
                        startAt(ctx, tracks, showMood, idxInTracks)
                    } else {
                        // Each chapter becomes a Track whose audio URL is Net.base plus
                        // la_audio.php with that chapter id. The book fields come from resp.book,
                        // and the kind is "tts".
                        AudioController.setRadioPlaylist(resp.chapters.map { c ->
                            AudioController.Track(
                                c.chapter_id, c.order, c.title,
                                Net.base + "la_audio.php?chapter=" + c.chapter_id,
                                resp.book.id, resp.book.title,
                                resp.book.slug, resp.book.author,
                                resp.book.cover_url, "tts",
                                c.dur
                            )
                        })
                        // The playlist must be set before playIndex, so that i points into the new
                        // list before the service starts.
                        AudioController.playIndex(i)
                        AudioService.start(ctx)
                        showMood.value = false
                    }
                    // The reset runs after either branch.
                    chaptersFor.value = 0; chaptersData.value = null
                }
                .padding(horizontal = 18.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rows show a 1-based number, so i = 0 shows "1".
            Text(
                if (isCur) "\u25b6" else (1 + i).toString(),
                Modifier.width(26.dp),
                color = if (isCur) brand else muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            // weight(1f) lets the title take the leftover width, keeping the duration pinned at
            // the end. Titles longer than two lines end in an ellipsis.
            Text(
                ch.title,
                Modifier.weight(1f).padding(end = 10.dp),
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Text(ch.dur_txt, color = muted, fontSize = 12.sp)
        }
    }
}
