/*
 * Turns a (index, item) key function into an index-only lookup.
 */
package ru.eldeto.app.ui.screens

internal class RadioItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
