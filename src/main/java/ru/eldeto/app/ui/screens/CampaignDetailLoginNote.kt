/*
 * Shows a muted note about pre-ordering whose wording depends on whether a token is present. When
 * the token is absent, it also adds a full-width login button.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

@Composable
private fun ColumnScope.CampaignDetailLoginNote(
    token: State<String?>,
    onLogin: () -> Unit,
    tap: () -> Unit,
) {
    Text(
        if (token.value.isNullOrEmpty()) "Войдите, чтобы сделать предзаказ."
        else "Сейчас предзаказ по этому сбору недоступен.",
        color = muted,
        fontSize = 13.sp,
    )
    // The same check gates the spacer and the button, so they appear together, and only in the
    // logged-out case.
    if (token.value.isNullOrEmpty()) {
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = { tap(); onLogin() },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brand),
        ) { Text("Войти", fontWeight = FontWeight.Bold) }
    }
}
