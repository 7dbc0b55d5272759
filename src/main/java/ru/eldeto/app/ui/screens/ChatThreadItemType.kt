/*
 * Turns a list index into a content type by applying contentType to the item at that position.
 */
package ru.eldeto.app.ui.screens

class ChatThreadItemType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = contentType(items[index])
}
