/*
 * Draws the inside of a row-scoped button for getting a course certificate. It shows a small white
 * spinner while the shared busy flag is true, and a bold white label otherwise.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class CourseCertButtonContent(
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading busy.value here subscribes this content to the flag, so setting it from the
        // submitter recomposes between spinner and label.
        if (busy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text("Получить сертификат", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
