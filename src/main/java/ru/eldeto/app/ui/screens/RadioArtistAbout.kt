/*
 * Renders an author's about text as one lazy-list item: invoke runs in the given LazyItemScope and
 * wraps a single Text in an LaCard tinted with accent.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import ru.eldeto.app.ui.theme.accent

// Про автора: текст «о себе» в карточке с акцентом.
class RadioArtistAbout(
    private val author: RaAuthor,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        LaCard(accent = accent) {
            // The text is capped at six lines at 13sp, and longer text ends in an ellipsis instead
            // of growing the card.
            Text(
                text = author.about,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                maxLines = 6,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
