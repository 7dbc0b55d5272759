/*
 * Turns an emoji grid index into a content type by applying contentType to the emoji at that
 * index.
 */
package ru.eldeto.app.ui.screens

class EmojiPanelContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = contentType(items[index])
}
