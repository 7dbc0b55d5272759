/*
 * Renders one promo book as a selectable filter chip in a lazy list. The chip is filled with the
 * brand colour and white text when the value that retentionCardSelection reads from the selection
 * state equals the book's id. Taps go through retentionCardTap with the selection and preview
 * states, so rows built with the same states share one selection.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import ru.eldeto.app.data.PromoBookRef
import ru.eldeto.app.ui.theme.brand

/**
 * Kotlin type: @Composable LazyItemScope.(Int) -> Unit
 */
class RetentionCardItemContent(
    private val items: List<PromoBookRef>,
    private val tap: () -> Unit,
    private val selState: MutableIntState,
    private val dataState: MutableState<PromoSharePreview?>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
    val b: PromoBookRef = items.get(index)
    val sel: Int = retentionCardSelection(selState)
    // Matching is by id only, so books that share an id show as selected together.
    val selected: Boolean = sel == b.id
    // The click handler is recreated only when the tap callback or the book changes
    val onClick: () -> Unit = remember(tap, b) {
      retentionCardTap(tap, b, selState, dataState)
    }
    FilterChip(
      selected = selected,
      onClick = onClick,
      label = { RetentionCardLabel(b) },
      colors = FilterChipDefaults.filterChipColors(
        selectedContainerColor = brand,
        selectedLabelColor = Color.White,
      ),
    )
  }
}
