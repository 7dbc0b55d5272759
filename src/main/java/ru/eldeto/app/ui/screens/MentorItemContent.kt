/*
 * Wraps MentorCard as a lazy-list item, forwarding the mentor and open callback unchanged.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Пункт списка с карточкой наставника. */
@Composable
internal fun LazyItemScope.MentorItemContent(m: Mentor, open: (url: String, title: String) -> Unit) {
    MentorCard(m, open)
}
