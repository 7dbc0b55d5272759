/*
 * Composable lazy-list item showing overall promo totals in an accent-coloured card.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.eldeto.app.data.PromoStatsResp
import ru.eldeto.app.ui.theme.accent

/**
 * Kotlin type: @Composable LazyItemScope.() -> Unit
 */
@Suppress("unused")
internal class StatsTotalsItem(
    private val stats: PromoStatsResp,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // The card body is a StatsTotalsRow built from the same stats, passed as the card's column
    // content.
    LaCard(
      color = accent,
      title = "Итоги",
      content = StatsTotalsRow(stats),
    )
  }
}
