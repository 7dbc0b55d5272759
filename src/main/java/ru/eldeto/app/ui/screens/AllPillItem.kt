/*
 * Builds the lazy-list item for the pill that clears the category choice; it shows the total only
 * when above zero.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Selected exactly when the category slug is empty, and a click sets it back to empty.
 */
internal fun AllPillItem(totalAll: MutableState<Int>, catState: MutableState<String>): @Composable LazyItemScope.() -> Unit = {
          LaChoicePill(
                              text = if (totalAll.value > 0) "Все · ${totalAll.value}" else "Все",
                              selected = catState.value.isEmpty(),
                              onClick = { catState.value = "" },
                          )
        }
