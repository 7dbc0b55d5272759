/*
 * Click callback that passes the bound poem's author id to the handler.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.data.PoemItem

internal class OpenAuthorAction(private val onOpenAuthor: (Int) -> Unit, private val item: PoemItem) : () -> Unit {
    override operator fun invoke() { onOpenAuthor(item.author.id) }
}
