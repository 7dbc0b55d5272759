package ru.eldeto.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class TtsNarrationKtExternalSyntheticLambda6(
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val player: MediaPlayer,
    val text: String,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
) : Function1<Any?, Any?> {
    override fun invoke(scope: Any?): Any? {
        // Throws ClassCastException unless given a DisposableEffectScope; the fields pass to
        // ttsNarrationEffect in declaration order.
        return ttsNarrationEffect(this.firstState, this.secondState, this.player, this.text, this.thirdState, this.fourthState, scope as DisposableEffectScope)
    }
}
