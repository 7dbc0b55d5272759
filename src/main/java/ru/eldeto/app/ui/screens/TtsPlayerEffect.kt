/*
 * Captures a player, a URL and state holders as a function object that forwards a DisposableEffect
 * scope to ttsNarrationEffect.
 */
package ru.eldeto.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class TtsPlayerEffect(
    val prepared: MutableState<*>,
    val playing: MutableState<*>,
    val player: MediaPlayer,
    val url: String,
    val dur: MutableState<*>,
    val pos: MutableState<*>,
) : Function1<Any?, Any?> {
    override fun invoke(scope: Any?): Any? {
        // The cast throws ClassCastException for any argument that is not a DisposableEffectScope.
        return ttsNarrationEffect(prepared, playing, player, url, dur, pos, scope as DisposableEffectScope)
    }
}
