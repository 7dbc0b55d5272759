/*
 * Button label that picks between two fixed texts by the busy flag, recomposing whenever busy
 * changes.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ImportButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Смотрю…" else "Проверить ссылку")
}
