package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.ui.theme.brand

/** Одна строка заметки. */
@Composable
internal fun NoteRow(text: String) {
    // цвет бренда, фон 10%
    Text(text, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
        .clip(RoundedCornerShape(12.dp)).background(brand.copy(alpha = 0.10f)).padding(12.dp),
        color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
}
