package ru.eldeto.app.ui.screens

/**
 * Kotlin type: (Any?) -> Nothing?
 */
@Suppress("unused")
object StatsTabNoContentType : (Any?) -> Nothing? {
  /**
   * Returns null for every argument and ignores its input.
   */
  override fun invoke(it: Any?): Nothing? = null
}
