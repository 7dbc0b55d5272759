/*
 * Composable lazy-list row that draws a BookStatRow for the promo book stat at the given index.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.eldeto.app.data.PromoBookStat

/**
 * Kotlin type: @Composable LazyItemScope.(Int) -> Unit
 */
@Suppress("unused")
class StatsBookItem(
    private val items: List<PromoBookStat>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
    // The scope argument is not used here.
    BookStatRow(items.get(index))
  }
}
