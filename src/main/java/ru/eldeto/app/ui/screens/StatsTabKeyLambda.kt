/*
 * Maps a list index to the key of that book stat.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.data.PromoBookStat

/**
 * Kotlin type: (Int) -> Any
 */
@Suppress("unused")
class StatsTabKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<PromoBookStat>,
) : (Int) -> Any {
  /**
   * Out-of-range indexes make get throw.
   */
  override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
