/*
 * Builds a lazy-list key from an index and the item at it.
 */
package ru.eldeto.app.ui.screens

private class RadioArtistItemKey<U>(
    private val key: (Int, U) -> Any,
    private val items: List<U>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
