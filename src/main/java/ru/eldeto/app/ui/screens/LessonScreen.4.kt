package ru.eldeto.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPlaying(state: MutableState<Boolean>): Boolean = state.value

private fun setPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDuration(state: MutableIntState): Int = state.intValue

private fun readPosition(state: MutableIntState): Int = state.intValue

private fun RowScope.togglePlayback(
    state: MutableState<Boolean>,
    player: MediaPlayer?
) {
    // The flag flips even if pause or start throws, including a null player failing the !! check,
    // because runCatching swallows the exception.
    if (isPlaying(state)) {
        runCatching { player!!.pause() }
        setPlaying(state, false)
    } else {
        runCatching { player!!.start() }
        setPlaying(state, true)
    }
}

private fun ColumnScope.seekTo(
    player: MediaPlayer?,
    duration: MutableIntState,
    position: MutableIntState,
    fraction: Float
) {
    val total = readDuration(duration)
    // A zero duration skips the seek. Example: fraction 0.25 of 200000 ms gives 50000; the
    // position updates even if seekTo throws.
    if (total > 0) {
        val ms = (fraction * total).toInt()
        runCatching { player!!.seekTo(ms) }
        setPosition(position, ms)
    }
}

/**
 * Truncates to whole seconds and never shows hours: 125000 ms gives "2:05".
 */
private fun fmtLessonTime(ms: Int): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
