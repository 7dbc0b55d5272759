/*
 * Shows the publish button's caption, which switches to an in-progress label while busy.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PublishButtonLabel(busy: Boolean) {
    Text(if (busy) "Публикую…" else "Опубликовать")
}
