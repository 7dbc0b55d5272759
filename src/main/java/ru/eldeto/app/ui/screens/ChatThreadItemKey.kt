/*
 * Turns a list index into a key by applying key to the item at that position.
 */
package ru.eldeto.app.ui.screens

class ChatThreadItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
