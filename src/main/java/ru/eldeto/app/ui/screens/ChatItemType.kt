/*
 * Maps an index to contentType(items[i]), which may be null.
 */
package ru.eldeto.app.ui.screens

class ChatItemType(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
