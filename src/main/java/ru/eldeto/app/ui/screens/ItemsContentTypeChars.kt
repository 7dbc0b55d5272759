/*
 * Maps a list index to its item's content type by applying the supplied contentType function.
 */
package ru.eldeto.app.ui.screens

class ItemsContentTypeChars(contentType: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
    private val items = items

    private val contentType = contentType

    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
