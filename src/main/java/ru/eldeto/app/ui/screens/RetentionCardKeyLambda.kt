/*
 * Maps a list index to the key of that promo book.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.data.PromoBookRef

/**
 * Kotlin type: (Int) -> Any
 */
@Suppress("unused")
class RetentionCardKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<PromoBookRef>,
) : (Int) -> Any {
  /**
   * Out-of-range indexes make get throw.
   */
  override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
