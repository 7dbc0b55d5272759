/*
 * Fills the submit button's row. While busy is true it shows a small white spinner, otherwise the
 * bold white label. Because busy.value is read during composition, the content swaps whenever busy
 * changes.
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

@Composable
internal fun RowScope.TicketSubmitButtonContent(busy: MutableState<Boolean>) {
    if (busy.value) {
        CircularProgressIndicator(
            Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp
        )
    } else {
        Text("Отправить", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
