/*
 * Maps an index to key(items[i]); an out-of-range index throws.
 */
package ru.eldeto.app.ui.screens

class AuthorItemKey(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
