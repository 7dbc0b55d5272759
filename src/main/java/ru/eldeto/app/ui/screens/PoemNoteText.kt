/*
 * Shows the poem's note as muted, full-width text with 18 dp side padding, 12 dp vertical padding
 * and a 20 sp line height.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.data.PoemFull
import ru.eldeto.app.ui.theme.muted

class PoemNoteText(private val poem: PoemFull) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The note is passed straight to Text, so an empty note still occupies its padded space.
        Text(
            poem.note,
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
            color = muted, fontSize = 13.5.sp, lineHeight = 20.sp,
        )
    }
}
