/*
 * Maps a list index to the content type of that book stat.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.data.PromoBookStat

/**
 * Kotlin type: (Int) -> Any?
 */
@Suppress("unused")
class StatsTabContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<PromoBookStat>,
) : (Int) -> Any? {
  /**
   * Indexes outside items make get throw.
   */
  override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
