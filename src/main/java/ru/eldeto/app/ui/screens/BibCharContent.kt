/*
 * Renders a vertically scrollable profile for one BiblioChar: avatar, a role label chip, the name,
 * an optional first-chapter line, then five titled text sections handed to BibSec. The colour from
 * bibColor(c.role_color) tints the avatar, the chip background and the chip text.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.eldeto.app.data.BiblioChar
import ru.eldeto.app.ui.theme.muted

@Composable
fun BibCharContent(c: BiblioChar) {
    Column(Modifier.padding(22.dp).verticalScroll(rememberScrollState())) {
        BibAvatar(c.photo, c.name, bibColor(c.role_color), 88.dp)
        Spacer(Modifier.height(10.dp))
        // The chip background is the role colour at 12% alpha, so the label text in the full
        // colour sits on a faint tint of itself.
        Text(c.role_label,
            modifier = Modifier.background(bibColor(c.role_color).copy(0.12f), RoundedCornerShape(20.dp)).padding(horizontal = 10.dp, vertical = 3.dp),
            color = bibColor(c.role_color), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(c.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        // Shown only when first_chapter is positive, so 0 or a negative value hides the line; for
        // example, 3 renders "Появляется с главы 3".
        if (c.first_chapter > 0) Text("Появляется с главы ${c.first_chapter}", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        BibSec("Характер", c.personality)
        BibSec("Роль в сюжете", c.summary)
        BibSec("Цели и мотивация", c.goals)
        BibSec("Внешность", c.appearance)
        BibSec("Биография", c.biography)
    }
}
