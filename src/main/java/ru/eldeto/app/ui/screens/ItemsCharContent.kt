/*
 * Renders the list item at a given index as a CharCard, casting the untyped item to BiblioChar and
 * giving the card a remembered SelectCharAction tied to the shared selection state.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.eldeto.app.data.BiblioChar

class ItemsCharContent(items: List<Any?>, selected: MutableState<Any?>) : @Composable (LazyItemScope, Int) -> Unit {
    private val selected = selected

    private val items = items

    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws ClassCastException if the item at this index is not a BiblioChar.
        val bc = items[index] as BiblioChar
        // Recreated only when the selection state or the character changes
        val selectCharAction = remember(selected, bc) { SelectCharAction(bc, selected) }
        CharCard(bc, selectCharAction)
    }
}
