/*
 * Releases the voice bubble's MediaPlayer when its disposable effect ends, then clears the player
 * state.
 */
package ru.eldeto.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class VoiceBubbleDisposable(
    scope: DisposableEffectScope,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {

    override fun dispose() {
        // runCatching keeps a release error from skipping the reset to null below.
        runCatching { playerState.value?.release() }
        playerState.value = null
    }
}
