/*
 * Maps a list index to the key that the given function computes for that character.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.data.BiblioChar

class ChapterStripKey(
    private val key: (BiblioChar) -> Any,
    private val items: List<BiblioChar>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
