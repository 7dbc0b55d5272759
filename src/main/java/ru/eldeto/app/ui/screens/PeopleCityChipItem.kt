/*
 * Draws one city filter chip for a lazy-list index, giving it a click action built from tap, that
 * index's CityCount and the shared cityState.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.eldeto.app.data.CityCount

private class PeopleCityChipItem(
    private val items: List<CityCount>,
    private val tap: () -> Unit,
    private val cityState: MutableState<String?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]
        // Keyed on tap and entry, so the action is rebuilt only when either changes; cityState is
        // not one of the keys.
        val itemTap = remember(tap, entry) { PeopleCityTapAction(tap, entry, cityState) }
        FilterChip(
            selected = false,
            onClick = itemTap,
            label = { PeopleCityLabel(entry) }
        )
    }
}
