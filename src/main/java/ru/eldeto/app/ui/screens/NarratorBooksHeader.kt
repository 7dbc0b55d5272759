/*
 * Builds the narrated-books section header, labelled with the count of d.books.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun NarratorBooksHeader(d: NrResp): @Composable LazyItemScope.() -> Unit = {
    LaListHeader("Озвучил (${d.books.size})")
}
