/*
 * Maps a lazy-list index to the content type of the item at that index.
 */
package ru.eldeto.app.ui.screens

internal class ItemsContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
