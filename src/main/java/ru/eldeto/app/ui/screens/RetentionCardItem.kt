/*
 * Composable lazy-list item that ignores its scope and draws a single retention card for the whole
 * book list.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.eldeto.app.data.PromoBookRef

/**
 * Kotlin type: @Composable LazyItemScope.() -> Unit
 */
@Suppress("unused")
internal class RetentionCardItem(
    private val books: List<PromoBookRef>,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    RetentionCard(books)
  }
}
