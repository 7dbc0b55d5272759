/*
 * Maps a list index to the key computed for items[i].
 */
package ru.eldeto.app.ui.screens

private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
