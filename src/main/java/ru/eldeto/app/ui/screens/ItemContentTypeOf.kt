/*
 * Adapts a content-type function that takes an article into one that takes a list index, by
 * looking the article up in items.
 */
package ru.eldeto.app.ui.screens

internal class ItemContentTypeOf(val contentType: Function1<WikiArticle, Any?>, val items: List<WikiArticle>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
