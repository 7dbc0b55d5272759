/*
 * Chooses the content of a button row from the busy flag: a small white spinner while it is true,
 * otherwise the bold text label.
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
private fun RowScope.CampaignDetailButtonLabel(busy: MutableState<Boolean>) {
    // Because busy.value is read here, the content recomposes whenever the flag flips, so the
    // caller only has to toggle the state.
    if (busy.value) CircularProgressIndicator(
        modifier = Modifier.size(20.dp),
        color = Color.White,
        strokeWidth = 2.dp,
    )
    else Text("Поддержать", fontWeight = FontWeight.Bold)
}
