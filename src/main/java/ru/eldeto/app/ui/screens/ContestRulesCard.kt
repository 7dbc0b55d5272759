/*
 * Shows the contest rules inside a titled card that occupies one grid cell.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.eldeto.app.data.ContestFull

// ── Правила и условия конкурса ────────────────────────────────────────

@Composable
internal fun LazyGridItemScope.ContestRulesCard(c: ContestFull) {
    LaCard(title = "Правила и условия") {
        // The rules string is shown exactly as received, in 13sp text with a 19sp line height and
        // the theme's onSurfaceVariant colour.
        Text(c.rules, color = MaterialTheme.colorScheme.onSurfaceVariant,
             fontSize = 13.sp, lineHeight = 19.sp)
    }
}
