/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package ru.eldeto.app.ui.screens

internal class ContentTypeLookupPoems(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
        override operator fun invoke(index: Int): Any? = contentType(items[index])
    }
