/*
 * Column content that lays out the four overall promo figures side by side in one full-width row,
 * spaced evenly.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.eldeto.app.data.PromoStatsResp

/**
 * Kotlin type: @Composable ColumnScope.() -> Unit
 */
internal class StatsTotalsRow(
    private val stats: PromoStatsResp,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(scope: ColumnScope) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
      // Views and purchases are shown as plain numbers.
      PromoStat(stats.total.views.toString(), "просмотров")
      PromoStat(stats.total.purchases.toString(), "покупок")
      // Earned and donated amounts pass through toInt, which drops the fraction, so 149.99 shows
      // as 149 ₽.
      PromoStat("${stats.total.earned.toInt()} ₽", "заработано")
      PromoStat("${stats.total.donated.toInt()} ₽", "донаты")
    }
  }
}
