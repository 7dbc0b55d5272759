/*
 * Maps a lazy-grid index to its item's content type by looking up items[i].
 */
package ru.eldeto.app.ui.screens

private class PeopleGridContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
