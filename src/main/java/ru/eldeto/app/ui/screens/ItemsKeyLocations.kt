/*
 * Turns a list index into an item key by applying key to items[index].
 */
package ru.eldeto.app.ui.screens

class ItemsKeyLocations(key: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
    private val items = items

    private val key = key

    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
