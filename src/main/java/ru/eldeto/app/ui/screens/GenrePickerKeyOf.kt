/*
 * Maps a list index to the key function's result for the genre there.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.data.Genre

class GenrePickerKeyOf(
    private val key: (Genre) -> Any?,
    private val items: List<Genre>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
