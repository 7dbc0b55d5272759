/*
 * Starts radio playback from the moods chosen so far, packaged as a no-argument callback. It
 * empties the radio playlist already playing, if any, and then calls startRadio with a copy of
 * chosen and the shared state holders. The sequence matches the start button on the mood card.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.audio.AudioController
import ru.eldeto.app.data.RadioCat
import ru.eldeto.app.data.RadioTrack

private class RadioScreenAction(
    private val chosen: SnapshotStateList<Int>,
    private val scope: CoroutineScope,
    private val authed: Boolean,
    private val cats: MutableState<List<RadioCat>>,
    private val ctx: Context,
    private val seed: MutableState<Int>,
    private val tracks: MutableState<List<RadioTrack>>,
    private val showMood: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val narrowed: MutableState<Boolean>,
    private val marks: SnapshotStateMap<Int, Int>,
    private val plays: SnapshotStateMap<Int, Int>,
) : () -> Unit {
    override fun invoke() {
        // Clearing first means the new mix replaces the running radio playlist.
        if (AudioController.state.value.radio) {
            AudioController.setRadioPlaylist(emptyList())
        }
        startRadio(chosen.toList(), scope, authed, cats, ctx, seed, tracks, showMood, msg, narrowed, marks, plays)
    }
}
