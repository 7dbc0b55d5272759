/*
 * Draws the mood card: a heading, category chips laid out two per row, a launch button next to a
 * text link, and a caption that reflects the current selection. The class only holds Compose state
 * handed in by its caller. Tapping a chip passes chosen and that chip's id to toggleCat. Both
 * launch controls forward the whole shared state to applyMood and differ only in the trailing
 * Boolean. Because chosen and cats are snapshot state read during composition, changing either one
 * redraws the chips and the caption.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.data.RadioCat
import ru.eldeto.app.data.RadioTrack
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

// ── Карточка настроения ─────────────────────────────────────────────────────
// Чипы категорий, выбор до 3, и кнопки запуска эфира.
internal class RadioCardContent(
    private val chosen: SnapshotStateList<Int>,
    private val cats: MutableState<List<RadioCat>>,
    private val scope: CoroutineScope,
    private val authed: Boolean,
    private val ctx: Context,
    private val seed: MutableState<Int>,
    private val tracks: MutableState<List<RadioTrack>>,
    private val showMood: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val narrowed: MutableState<Boolean>,
    private val personal: MutableState<Boolean>,
    private val marks: SnapshotStateMap<Int, Int>,
    private val plays: SnapshotStateMap<Int, Int>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so a caller already inside a Column can
     * invoke the card directly; the body builds its own padded Column and does not use the
     * receiver.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(16.dp), Arrangement.Top, Alignment.Start) {
            Text("Что слушаем сегодня?", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                "Отметьте до трёх направлений. Настроение меняется в любой момент.",
                modifier = Modifier.padding(top = 3.dp, bottom = 12.dp),
                color = muted,
                fontSize = 12.5.sp
            )
            // Чипы категорий на всю ширину, по два в ряд.
            val moodCats = cats.value
            // With no categories, a placeholder line is shown instead of chips, so no empty Row is
            // emitted.
            if (moodCats.isEmpty()) {
                Text(
                    "Направления появятся, когда наберётся больше озвучки.",
                    color = muted,
                    fontSize = 13.sp
                )
            } else {
                // chunked(2) splits the list into pairs, for example five categories become rows
                // of 2, 2 and 1 chips, and only the last row needs the spacer below.
                for (row in moodCats.chunked(2)) {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        Arrangement.spacedBy(8.dp),
                        Alignment.Top
                    ) {
                        for (c in row) {
                            // The membership check runs on every recomposition against the
                            // snapshot list. A selected chip gets the brand background with white
                            // text, and the others get grey with dark text.
                            val sel = c.id in chosen
                            Box(
                                Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(if (sel) brand else Color(0xFFF1F1F5))
                                    .noRippleClick { toggleCat(chosen, c.id) }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // The label joins the name and c.tracks with a middle dot and is
                                // clipped to one line with an ellipsis, so a long name cannot
                                // change the chip height.
                                Text(
                                    "${c.name} · ${c.tracks}",
                                    color = if (sel) Color.White else Color(0xFF3A3A44),
                                    fontSize = 13.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                        }
                        // нечётный хвост: распорка занимает вторую половину ряда,
                        // чтобы одиночный чип был той же ширины, что и остальные
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
            Row(
                Modifier.padding(top = 6.dp),
                Arrangement.spacedBy(10.dp),
                Alignment.CenterVertically
            ) {
                // The main button calls applyMood with false as its last argument.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(11.dp))
                        .background(brand)
                        .noRippleClick {
                            applyMood(
                                chosen, scope, authed, seed, ctx, tracks,
                                showMood, msg, narrowed, personal, marks, plays, false
                            )
                        }
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        "Включить эфир",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The text link passes the same arguments in the same order as the button, except
                // that the last one is true.
                Text(
                    "Слушать всё подряд",
                    modifier = Modifier.noRippleClick {
                        applyMood(
                            chosen, scope, authed, seed, ctx, tracks,
                            showMood, msg, narrowed, personal, marks, plays, true
                        )
                    },
                    color = brand,
                    fontSize = 13.sp
                )
            }
            // The caption follows chosen: an empty list shows the play-everything hint, and
            // otherwise it shows the count, for example two selected gives "выбрано 2 из 3". The 3
            // is fixed text and is not computed from anything.
            Text(
                if (chosen.isEmpty()) "ничего не выбрано — сыграет всё подряд" else "выбрано ${chosen.size} из 3",
                modifier = Modifier.padding(top = 8.dp),
                color = muted,
                fontSize = 12.sp
            )
        }
    }
}
