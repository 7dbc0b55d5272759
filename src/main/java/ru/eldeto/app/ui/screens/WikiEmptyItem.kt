/*
 * Lazy-list item that shows the WikiEmpty placeholder for the given search query.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WikiEmptyItem(val query: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        WikiEmpty(query)
    }
}
