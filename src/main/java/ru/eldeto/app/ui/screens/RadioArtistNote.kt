/*
 * Shows the text of a caller-owned note state as a small muted line in a lazy list. Because
 * note.value is read during composition, the line recomposes whenever that state is written,
 * including by the handlers in RadioArtistActions when they are given the same state.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.ui.theme.muted

internal class RadioArtistNote(
    private val note: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            note.value, color = muted, fontSize = 12.5.sp,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
    }
}
