/*
 * Builds the lazy-list item body for a poem from a pre-split list of strophes. A locked poem shows
 * the purchase card. An unlocked poem with no strophes shows a muted notice. Otherwise the
 * strophes appear as selectable text blocks with gaps between them.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.data.PoemFull
import ru.eldeto.app.ui.theme.muted

private fun poemBodyItemContent(
    p: PoemFull,
    onBuy: (Int) -> Unit,
    strophes: List<List<String>>,
): @Composable LazyItemScope.() -> Unit = {
    if (p.locked == 1) {
        // Only a locked value of 1 counts as locked; any other value falls through to showing the
        // text.
        PoemLockedCard(p, onBuy)
    } else {
        // An empty list means there is nothing to show even when the poem is unlocked, so a notice
        // replaces the text.
        if (strophes.isEmpty()) {
            Text(
                "Текст стихотворения пока не опубликован.",
                color = muted,
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 22.dp),
            )
        } else {
            // One SelectionContainer wraps the whole column, so a single selection can run across
            // several strophes.
            SelectionContainer {
                Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 18.dp)) {
                    // Each strophe is a list of lines joined with newlines into one Text, so the
                    // line breaks inside a strophe come from the string itself.
                    strophes.forEachIndexed { idx, str ->
                        Text(
                            str.joinToString("\n"),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 17.sp,
                            lineHeight = 27.sp,
                        )
                        // The gap goes only between strophes: with three strophes, indices 0 and 1
                        // get a spacer and index 2 does not, so no space trails the last one.
                        if (idx < strophes.lastIndex) {
                            Spacer(Modifier.height(17.dp))
                        }
                    }
                }
            }
        }
    }
}
