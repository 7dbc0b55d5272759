/*
 * Maps a list index to the content type of that promo book.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.data.PromoBookRef

/**
 * Kotlin type: (Int) -> Any?
 */
@Suppress("unused")
class RetentionCardContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<PromoBookRef>,
) : (Int) -> Any? {
  /**
   * Indexes outside items make get throw.
   */
  override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
