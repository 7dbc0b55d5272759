/*
 * Reads the audio cache's byte size and file count into Compose state, leaving the cache
 * untouched.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.eldeto.app.audio.AudioCache

internal fun audioCacheLoad(ctx: Context, bytes: MutableState<Long>, files: MutableState<Int>) {
    bytes.value = AudioCache.sizeBytes(ctx)
    files.value = AudioCache.countFiles(ctx)
}
