/*
 * Builds the recordings section header, labelled with the count of d.chapters.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun NarratorChaptersHeader(d: NrResp): @Composable LazyItemScope.() -> Unit = {
    LaListHeader("Записи (${d.chapters.size})")
}
