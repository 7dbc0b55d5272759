/*
 * Shows a muted placeholder line in a grid cell for a contest that has no entries yet.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.eldeto.app.data.ContestFull
import ru.eldeto.app.ui.theme.muted

@Composable
internal fun LazyGridItemScope.ContestEmptyNote(c: ContestFull) {
    // The invitation suffix is added only when active equals 1 and my_books is non-empty. For
    // example, active = 0 makes the if-expression yield an empty string, leaving just the base
    // sentence.
    Text(
        "Пока нет работ." +
            if (c.active == 1 && c.my_books.isNotEmpty())
                " Подайте свою первой!" else "",
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        color = muted,
    )
}
