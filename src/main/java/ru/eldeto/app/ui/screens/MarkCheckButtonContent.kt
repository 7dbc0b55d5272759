/*
 * Renders the inner content of a check button for a RowScope. While the shared busy flag is true
 * it shows a small white spinner. Otherwise it shows a white search icon followed by a bold label.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Implements the function type directly, so an instance can be passed wherever a RowScope content
 * lambda is expected. Reading busy.value inside invoke makes the content recompose when the flag
 * changes.
 */
class MarkCheckButtonContent(
    private val busy: MutableState<Boolean>,
) : @Composable
    RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        if (busy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(Icons.Filled.Search, contentDescription = null, Modifier.size(18.dp), tint = Color.White)
            // The leading spaces in the label make the gap after the icon, since nothing else
            // separates the two.
            Text("  Проверить", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
