/*
 * Looks up the item at an index and returns whatever contentType computes for it.
 */
package ru.eldeto.app.ui.screens

class ItemsContentTypeLocations(contentType: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
    private val items = items

    private val contentType = contentType

    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
