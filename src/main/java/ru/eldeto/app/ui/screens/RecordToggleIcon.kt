/*
 * Draws the voice-record button's icon, taking its image, accessibility label and tint from a
 * single recording flag that is read on each recomposition.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import ru.eldeto.app.ui.theme.brand

/** Значок кнопки микрофона: старт записи, стоп — отправить. */
@Composable
internal fun RecordToggleIcon(recording: MutableState<Boolean>) {
    // All three arguments branch on the same flag; while recording, the tint changes from brand to
    // a fixed color literal.
    Icon(
        if (recording.value) Icons.Filled.Stop else Icons.Filled.Mic,
        if (recording.value) "Отправить запись" else "Записать голосовое",
        tint = if (recording.value) Color(0xFFD9636A) else brand,
    )
}
