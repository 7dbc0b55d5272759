/*
 * Empties the audio cache and publishes its new size and file count to Compose state.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.eldeto.app.audio.AudioCache

internal fun audioCacheClearLoad(
    ctx: Context,
    bytes: MutableState<Long>,
    files: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    AudioCache.clear(ctx)
    bytes.value = AudioCache.sizeBytes(ctx)
    files.value = AudioCache.countFiles(ctx)
    // Busy is cleared only after the new totals are set.
    busy.value = false
}
