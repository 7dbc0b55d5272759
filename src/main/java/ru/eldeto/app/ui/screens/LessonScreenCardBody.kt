/*
 * Renders a lesson card's HTML through HtmlText at font size 14 in the given foreground color,
 * inside a column.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.eldeto.app.data.KursLessonCard

@Composable
fun ColumnScope.LessonScreenCardBody(card: KursLessonCard, fg: Color) {
	HtmlText(card.html, fontSize = 14, color = fg)
}
