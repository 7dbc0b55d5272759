/*
 * Renders one tappable line with the number of chapters the author has narrated, the noun form
 * picked by plural to match that count. A tap forwards the author's username to onOpenNarrator,
 * and the check happens when the tap occurs, not while the line is built.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class NarratorItem(
    private val author: RaAuthor,
    private val onOpenNarrator: (String) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        // Ссылка на страницу чтеца по нику — только если ник есть;
        // иначе просто подсказка без перехода.
        val label = buildString {
            append("🎙 Как чтец: ${author.narrator.chapters} ")
            // plural chooses among the three noun forms according to the count.
            append(plural(author.narrator.chapters, "глава", "главы", "глав"))
            append(" · открыть страницу чтеца")
        }
        Text(
            text = label,
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clickable {
                    // isNotBlank also rejects whitespace-only names, and such a tap still shows
                    // the ripple but calls nothing.
                    if (author.username.isNotBlank()) {
                        onOpenNarrator(author.username)
                    }
                },
            color = Color(0xFF2E9E46),
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
