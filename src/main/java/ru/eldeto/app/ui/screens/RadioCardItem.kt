/*
 * Draws the card where the user picks moods and starts the radio mix. Each entry of cats becomes a
 * pill chip: tapping it toggles that id in chosen, and the chip's look follows that membership on
 * the next recomposition. Signed-in users also see a star count and a personal-only switch. The
 * button hands a snapshot of chosen and the shared state holders to startRadio, after first
 * clearing any radio playlist that is already playing. RadioScreenAction runs the same start
 * sequence outside this card.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.audio.AudioController
import ru.eldeto.app.data.RadioCat
import ru.eldeto.app.data.RadioTrack
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.card
import ru.eldeto.app.ui.theme.cardBg
import ru.eldeto.app.ui.theme.fg
import ru.eldeto.app.ui.theme.muted

/**
 * Every field is a state holder owned by the caller, so writes made here reach the rest of the
 * screen. personal is only read and written by the switch here and is not passed to startRadio.
 */
private class RadioCardItem(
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
     * The opt-in is required because FlowRow is marked as an experimental layout API.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(shape = RoundedCornerShape(16.dp),
             colors = CardDefaults.cardColors(containerColor = cardBg)) {
            Column(Modifier.padding(16.dp)) {
                Text("🎧 Настрой микс", fontWeight = FontWeight.Bold)
                Text("Выбери настроения, и мы сетом соберём книги из вашего прослушанного. Нажми на несколько. Избранное — отдельная вкладка.",
                    color = muted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
                // Chips wrap onto new lines when the row is full, with 8 dp gaps both ways.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (c in cats.value) {
                        // chosen is a list, so it keeps the order of taps, and this toggle adds an
                        // id only when it is absent. indexOf scans the whole list for each chip.
                        val on = chosen.indexOf(c.id) >= 0
                        // A category with no entry in marks counts as 0.
                        val cnt = marks[c.id] ?: 0
                        // The 48 dp minimum height keeps the chip tall enough to tap easily.
                        // padding comes last, so it only insets the label inside the drawn pill
                        // and does not shrink the clickable area.
                        Row(Modifier.heightIn(min = 48.dp)
                                .clickable { if (on) chosen.remove(c.id) else chosen.add(c.id) }
                                .background(if (on) brand else Color.Transparent,
                                    RoundedCornerShape(24.dp))
                                .border(1.dp,
                                    if (on) brand else card,
                                    RoundedCornerShape(24.dp))
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text((if (on) "✓  " else "") + c.name,
                                color = if (on) Color.White else fg,
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
                            // The badge appears when marks plus plays is positive, but it shows
                            // only marks. For example, marks 0 and plays 3 displays "★0".
                            if (authed && cnt + (plays[c.id] ?: 0) > 0) {
                                Spacer(Modifier.width(6.dp))
                                Text("★$cnt",
                                    color = if (on) Color.White else muted,
                                    style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
                // Only signed-in users get the switch, and it writes straight into personal.
                if (authed) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Только моё", color = muted, style = MaterialTheme.typography.bodySmall)
                        Switch(checked = personal.value, onCheckedChange = { personal.value = it })
                    }
                }
                Spacer(Modifier.height(8.dp))
                // If radio mode is already playing, its playlist is emptied first so the new mix
                // replaces it. chosen.toList() passes a copy, so taps made after pressing do not
                // change the request.
                Button(onClick = {
                    if (AudioController.state.value.radio) AudioController.setRadioPlaylist(emptyList())
                    startRadio(chosen.toList(), scope, authed, cats, ctx, seed, tracks, showMood, msg, narrowed, marks, plays)
                }, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("▶ Включить") }
            }
        }
    }
}
