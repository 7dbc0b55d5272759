/*
 * Maps a lazy-list index to its item's content type through items[i].
 */
package ru.eldeto.app.ui.screens

private class PeopleListContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
