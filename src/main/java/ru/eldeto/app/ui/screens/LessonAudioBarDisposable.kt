/*
 * Releases a MediaPlayer when the Compose disposable effect that returns this object is disposed,
 * so the player does not outlive the effect.
 */
package ru.eldeto.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class LessonAudioBarDisposable(
	private val effectScope: DisposableEffectScope,
	private val player: MediaPlayer,
) : DisposableEffectResult {
  override fun dispose() {
    // runCatching swallows any exception thrown by release().
    player.runCatching { release() }
  }
}
