/*
 * Supplies the lazy list's content type, returning null for every index.
 */
package ru.eldeto.app.ui.screens

internal class RadioItemContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
