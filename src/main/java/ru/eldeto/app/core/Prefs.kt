/*
 * Each setting loads lazily from the la_prefs file on its first read and then lives in memory. A
 * setter changes the in-memory state before it queues the disk write.
 */
package ru.eldeto.app.core

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * App settings from the settings screen, kept in SharedPreferences. Each value is a Compose State,
 * so screens that read it follow a change at once; every setter writes it through.
 */
object Prefs {
    /**
     * This is a getter, not a stored value: each use fetches the preferences again from
     * Session.appContext, which must be ready before any setting is first read.
     */
    private val p get() = Session.appContext.getSharedPreferences("la_prefs", Context.MODE_PRIVATE)

    /**
     * The Lazy reads the key only once, so later changes to the file made outside these setters
     * are not seen; def is used when the key is absent.
     */
    private fun flag(key: String, def: Boolean) = lazy { mutableStateOf(p.getBoolean(key, def)) }
    /**
     * apply() writes in the background, so the new value shows in the UI at once, even before it
     * reaches disk.
     */
    private fun MutableState<Boolean>.put(key: String, v: Boolean) { value = v; p.edit().putBoolean(key, v).apply() }

    private val pushState by flag("push", true)
    private val soundsState by flag("sounds", true)
    private val vibrationState by flag("vibration", true)
    private val animationsState by flag("animations", true)
    private val shakeState by flag("shake", true)
    private val fullscreenState by flag("fullscreen", false)
    /**
     * Built by hand because flag handles only Booleans; the value is 50 when the key was never
     * written.
     */
    private val volumeState by lazy { mutableStateOf(p.getInt("volume", 50)) }

    val push: State<Boolean> get() = pushState
    val sounds: State<Boolean> get() = soundsState
    val vibration: State<Boolean> get() = vibrationState
    val animations: State<Boolean> get() = animationsState
    val shake: State<Boolean> get() = shakeState
    val fullscreen: State<Boolean> get() = fullscreenState
    /** Interface sound volume, 0 to 100. */
    val volume: State<Int> get() = volumeState

    fun setPush(v: Boolean) = pushState.put("push", v)
    fun setSounds(v: Boolean) = soundsState.put("sounds", v)
    fun setVibration(v: Boolean) = vibrationState.put("vibration", v)
    fun setAnimations(v: Boolean) = animationsState.put("animations", v)
    fun setShake(v: Boolean) = shakeState.put("shake", v)
    fun setFullscreen(v: Boolean) = fullscreenState.put("fullscreen", v)
    fun setVolume(v: Int) { volumeState.value = v; p.edit().putInt("volume", v).apply() }
}
