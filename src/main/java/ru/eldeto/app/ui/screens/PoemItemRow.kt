/*
 * Builds the lazy-list row for the poem at an index as a card, routing open and author clicks to
 * the two callbacks.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.eldeto.app.data.PoemItem

internal fun PoemItemRow(
                    items: List<PoemItem>,
                    onOpenPoem: (String) -> Unit,
                    onOpenAuthor: (Int) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { index ->
          val item = items[index]
          PoemCard(
                      item = item,
                      onOpen = remember(onOpenPoem, item) { OpenPoemAction(onOpenPoem, item) },
                      onAuthor = remember(onOpenAuthor, item) { OpenAuthorAction(onOpenAuthor, item) },
                  )
        }
