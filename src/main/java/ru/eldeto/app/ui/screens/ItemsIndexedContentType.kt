/*
 * Gives each list index a null content type after reading that item.
 */
package ru.eldeto.app.ui.screens

private class ItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
