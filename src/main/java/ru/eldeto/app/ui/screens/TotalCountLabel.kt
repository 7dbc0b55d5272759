/*
 * Builds a small muted text item with the total and a noun form, reading the state so it redraws
 * when the total changes.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import ru.eldeto.app.ui.theme.Muted

internal fun TotalCountLabel(total: MutableState<Int>): @Composable LazyItemScope.() -> Unit = {
          Text(
                              "${total.value} ${plural(total.value,"стихотворение","стихотворения","стихотворений")}",
                              color = Muted,
                              fontSize = 12.5.sp,
                          )
        }
