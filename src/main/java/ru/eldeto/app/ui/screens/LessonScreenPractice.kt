/*
 * Renders a full lesson's practice HTML through HtmlText at font size 14 in the given foreground
 * color.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.eldeto.app.data.KursLessonFull

@Composable
fun ColumnScope.LessonScreenPractice(lesson: KursLessonFull, fg: Color) {
	HtmlText(lesson.practice, fontSize = 14, color = fg)
}
