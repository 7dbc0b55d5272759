/*
 * Maps a lazy-grid index to the key of items[i].
 */
package ru.eldeto.app.ui.screens

private class PeopleGridKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
