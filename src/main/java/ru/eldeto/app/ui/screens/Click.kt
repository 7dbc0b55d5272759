/*
 * Plays a short pip on the system stream through one shared ToneGenerator, which is reused while
 * the requested volume stays the same.
 */
package ru.eldeto.app.ui.screens

import android.media.AudioManager
import android.media.ToneGenerator

internal object Click {
    private var tone: ToneGenerator? = null
    /**
     * -1 lies outside 1..100, so it never matches a clamped volume.
     */
    private var vol = -1

    /** Короткий сигнал (22 мс); генератор пересоздаётся при смене громкости, при сбое сбрасывается. */
    fun play(volume0to100: Int) {
        // For example, 0 becomes 1 and 150 becomes 100.
        val v = volume0to100.coerceIn(1, 100)
        try {
            if (tone == null || vol != v) {
                tone?.release()
                tone = ToneGenerator(AudioManager.STREAM_SYSTEM, v)
                vol = v
            }
            tone?.startTone(ToneGenerator.TONE_CDMA_PIP, 22)
        } catch (e: Exception) {
            tone = null; vol = -1
        }
    }
}
