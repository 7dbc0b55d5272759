/*
 * Wraps EduCard as a lazy-list item, passing the open callback through unchanged.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Пункт списка с карточкой обучения. */
@Composable
internal fun LazyItemScope.EduCardItem(open: (url: String, title: String) -> Unit) {
    EduCard(open)
}
