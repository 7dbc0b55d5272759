/*
 * Click handler that reports the bound genre's id to the pick callback.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.data.Genre

internal class GenrePickGenreAction(
    private val onPick: (Int) -> Unit,
    private val g: Genre,
) : () -> Unit {
    override fun invoke() {
        onPick(g.id)
    }
}
