/*
 * Renders, inside a lazy list item, one titled card listing every book in resp.books as a row with
 * its cover, its title, its audio chapter count and, when positive, its play count. Tapping a row
 * hands the book's slug to onOpenBook, which decides where to go. The caller only supplies the
 * response and that callback; all layout lives here.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.eldeto.app.ui.theme.muted

@Composable
fun LazyItemScope.RadioArtistAudioItem(
    resp: RaResp,
    onOpenBook: (String) -> Unit,
) {
        LaCard(title = "Озвученные книги") {
                    // Every book is composed at once, in list order, since forEach runs inside the
                    // card rather than as separate lazy items. A row whose slug is blank still
                    // takes taps, but the click handler then does nothing.
                    resp.books.forEach { b ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { if (b.slug.isNotBlank()) onOpenBook(b.slug) }
                                .padding(vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The cover is cropped into a fixed 44 by 64 dp box with rounded
                            // corners. The grey background shows wherever no image is drawn. The
                            // book title doubles as the image's content description.
                            AsyncImage(
                                b.cover,
                                b.title,
                                Modifier
                                    .size(44.dp, 64.dp)
                                    .clip(RoundedCornerShape(7.dp))
                                    .background(Color(0xFFEDEDF2)),
                                contentScale = ContentScale.Crop,
                            )
                            // weight(1f) gives the text column only the width left after the cover
                            // and the optional play count. A long title then ellipsizes after two
                            // lines instead of pushing the count off the row.
                            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                                Text(
                                    b.title,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // plural picks one of the three word forms from the chapter
                                // count.
                                Text(
                                    "${b.audio_chapters} " + plural(
                                        b.audio_chapters, "аудио-глава", "аудио-главы", "аудио-глав"),
                                    fontSize = 12.sp,
                                    color = muted,
                                    modifier = Modifier.padding(top = 3.dp),
                                )
                            }
                            // A zero or negative play count hides this label entirely. Otherwise
                            // radioFmtCount formats the number after the headphone symbol.
                            if (b.plays > 0) Text(
                                "🎧 " + radioFmtCount(b.plays),
                                fontSize = 11.5.sp,
                                color = muted,
                                modifier = Modifier.padding(start = 8.dp),
                            )
                        }
                    }
                }
}
