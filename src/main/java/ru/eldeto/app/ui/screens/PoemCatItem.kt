/*
 * Builds the lazy-list item for the category pill at an index, with its name and a count suffix
 * only when the count is positive.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.eldeto.app.data.PoemCat

internal fun PoemCatItem(items: List<PoemCat>, catState: MutableState<String>): @Composable LazyItemScope.(Int) -> Unit = { index ->
          val c = items[index]
                    LaChoicePill(
                              text = poemCatLabel(c.name) + if (c.count > 0) " · ${c.count}" else "",
                              selected = catState.value == c.slug,
                              onClick = remember(c) { SelectCategoryAction(c, catState) },
                          )
        }
