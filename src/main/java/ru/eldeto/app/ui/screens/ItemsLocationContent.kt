/*
 * Draws the item at a list index as a LocationCard, casting it to BiblioLocation first.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.eldeto.app.data.BiblioLocation

class ItemsLocationContent(items: List<Any?>) : @Composable (LazyItemScope, Int) -> Unit {
    private val items = items

    @Composable
    override operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // Throws ClassCastException when the item at this index is not a BiblioLocation.
        val location = items[index] as BiblioLocation
        LocationCard(location)
    }
}
