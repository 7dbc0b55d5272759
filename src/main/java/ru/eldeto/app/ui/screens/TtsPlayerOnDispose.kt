/*
 * Disposal result that releases the captured MediaPlayer when its effect is disposed.
 */
package ru.eldeto.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class TtsPlayerOnDispose(
    internal val scope: DisposableEffectScope,
    internal val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Release errors are swallowed, so disposal never throws.
        runCatching { player.release() }
    }
}
