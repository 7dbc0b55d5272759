package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.eldeto.app.data.PoemCat

/**
 * Item renderer for the category row: one choice pill per category,
 * selected when its id matches [catId]; tapping it selects that category.
 */
private class CatItemContent(
    private val items: List<PoemCat>,
    private val catId: MutableState<Int>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items.
        val c = items[index]
        LaChoicePill(
            text = c.name,
            selected = catId.value == c.id,
            onClick = remember(c) { { catId.value = c.id } },
        )
    }
}
