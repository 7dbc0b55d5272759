/*
 * Turns a per-character content-type function into an index lookup against the captured list of
 * characters.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.data.BiblioChar

class ChapterStripContentType(
    private val contentType: (BiblioChar) -> Any,
    private val items: List<BiblioChar>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
