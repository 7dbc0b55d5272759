/*
 * Maps a list index to the key computed for that item.
 */
package ru.eldeto.app.ui.screens

internal class KeyLookupCats(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
        override operator fun invoke(index: Int): Any? = key(items[index])
    }
