/*
 * Turns a key function that takes an article into one that takes an index, reading the article at
 * that position in items.
 */
package ru.eldeto.app.ui.screens

internal class ItemKeyOf(val key: Function1<WikiArticle, Any>, val items: List<WikiArticle>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
