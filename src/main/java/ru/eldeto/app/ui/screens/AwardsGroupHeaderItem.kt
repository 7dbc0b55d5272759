/*
 * Renders the list header for one award group, built as name, got and total, e.g. "Books · 3 из
 * 10".
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class AwardsGroupHeaderItem(private val group: AwardGroup) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        LaListHeader(group.name + " · " + group.got + " из " + group.total)
    }
}
