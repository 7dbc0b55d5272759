/*
 * Makes a chapter list key by passing the index and its item to key.
 */
package ru.eldeto.app.ui.screens

class NarratorChapterKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
