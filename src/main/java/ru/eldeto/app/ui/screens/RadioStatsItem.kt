/*
 * Adapts RadioStatsRow into a lazy-list item that receives the item scope.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class RadioStatsItem(private val stats: RadioStats) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RadioStatsRow(stats)
    }
}
