/*
 * Fills the check button's row: a small white spinner while busy, otherwise the bold white label
 * "Проверить".
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.QuizBlockButtonContent(busy: Boolean) {
    // The spinner replaces the label rather than sitting beside it, so the row holds one child in
    // either state.
    if (busy) {
        CircularProgressIndicator(
            Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Text(
            "Проверить",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
}
