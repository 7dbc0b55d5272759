/*
 * Plays a click sound and a short vibration for UI taps and volume changes, each gated by the
 * sound and vibration settings. vibratorOf picks the vibrator service by API level, and buzz fires
 * a one-shot pulse, with exceptions dropped in both. The two composables look up the audio manager
 * and vibrator once per composition and return stable lambdas. Those lambdas read Prefs only when
 * invoked, so a settings change takes effect on the next tap without recomposition.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import ru.eldeto.app.core.Prefs

/**
 * On API 31 and up the vibrator is VibratorManager's default one; older versions use the
 * deprecated VIBRATOR_SERVICE, and a missing service or an exception yields null.
 */
private fun vibratorOf(ctx: Context): Vibrator? = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    else @Suppress("DEPRECATION") ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
} catch (_: Exception) { null }

private fun buzz(v: Vibrator?, ms: Long, amp: Int) {
    // Nothing happens when there is no vibrator object or the device reports no motor.
    if (v == null || !v.hasVibrator()) return
    // Amplitude is clamped to 1..255, so 0 becomes 1 and 300 becomes 255.
    try { v.vibrate(VibrationEffect.createOneShot(ms, amp.coerceIn(1, 255))) } catch (_: Exception) {}
}

/** Звук + тактильный отклик UI-нажатия (управляется настройками). */
@Composable
fun rememberTapFeedback(): () -> Unit {
    val ctx = LocalContext.current
    val view = LocalView.current
    val am = remember { ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }
    val vib = remember { vibratorOf(ctx) }
    // Keyed on view, am and vib, so the lambda is rebuilt only when those change.
    return remember(view, am, vib) {
        {
            // With sounds on, Click plays at Prefs.volume, and the system key click is added at
            // volume/100*0.4, so a volume of 50 gives 0.2.
            if (Prefs.sounds.value) {
                Click.play(Prefs.volume.value)
                // лёгкая системная добавка к нашему «чпоку»
                try { am?.playSoundEffect(AudioManager.FX_KEY_CLICK, Prefs.volume.value / 100f * 0.4f) } catch (_: Exception) {}
            }
            if (Prefs.vibration.value) {
                // короткий импульс вибромотора плюс системный тактильный отклик
                buzz(vib, 16, 90)
                try {
                    // CONFIRM is used on API 30 and up, KEYBOARD_TAP otherwise;
                    // FLAG_IGNORE_VIEW_SETTING makes the haptic ignore the view's own haptic
                    // setting.
                    view.performHapticFeedback(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
                        else HapticFeedbackConstants.KEYBOARD_TAP,
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                    )
                } catch (_: Exception) {}
            }
        }
    }
}

/** Отклик на смену громкости: щелчок с этой громкостью и вибрация, сила которой растёт с громкостью. */
@Composable
fun rememberVolumeTick(): (Int) -> Unit {
    val ctx = LocalContext.current
    val am = remember { ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }
    val vib = remember { vibratorOf(ctx) }
    // No view is needed here because only the vibrator motor is used.
    return remember(am, vib) {
        { v: Int ->
            val lvl = v.coerceIn(0, 100)
            // The sound uses the clamped level passed in, not Prefs.volume.
            if (Prefs.sounds.value) Click.play(lvl)
            // A 12 ms pulse whose amplitude is 20 + 2*lvl, from 20 up to 220; for example, level
            // 50 gives 120.
            if (Prefs.vibration.value) buzz(vib, 12, (20 + lvl * 2).coerceIn(1, 255))
        }
    }
}
