/*
 * Maps a list index to the content type of the genre at that position.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.data.Genre

class GenrePickerOptionalContentTypeOf(
    private val contentType: (Genre) -> Any?,
    private val items: List<Genre>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
