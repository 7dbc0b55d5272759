/*
 * Renders the awards section header in the theme's gold colour, picking one of two fixed titles by
 * the mine flag.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.eldeto.app.ui.theme.gold

private class AwardsHeaderItem(private val mine: Boolean) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        LaListHeader(if (mine) "Ваши награды" else "Награды автора", color = gold)
    }
}
