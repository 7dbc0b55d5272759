/*
 * Turns an emoji grid index into a key by applying key to the emoji at that index.
 */
package ru.eldeto.app.ui.screens

class EmojiPanelKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<String>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int) = key(items[index])
}
