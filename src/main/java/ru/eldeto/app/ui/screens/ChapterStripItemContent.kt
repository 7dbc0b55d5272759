/*
 * Draws one cell of a lazy list: a 56dp avatar above the name in a 78dp-wide clickable column,
 * with the name centred and cut to at most two lines. The character is read from items by index,
 * and tapping the cell stores that character in the shared selection state through
 * ChapterSelectAction.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.eldeto.app.data.BiblioChar

@Composable
fun LazyItemScope.ChapterStripItemContent(
    index: Int,
    items: List<BiblioChar>,
    selected: MutableState<BiblioChar?>
) {
    val bc = items[index]
    // The action is remembered for each pair of selection state and character, so recompositions
    // reuse the same object and only a new pair creates a new one.
    val onClick = remember(selected, bc) { ChapterSelectAction(bc, selected) }
    Column(horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.width(78.dp).clickable(onClick = onClick)) {
        BibAvatar(bc.photo, bc.name, bibColor(bc.role_color), 56.dp)
        Spacer(Modifier.height(6.dp))
        Text(bc.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 13.sp, maxLines = 2)
    }
}
