/*
 * Click callback that opens the bound poem by passing its slug.
 */
package ru.eldeto.app.ui.screens

import ru.eldeto.app.data.PoemItem

internal class OpenPoemAction(private val onOpenPoem: (String) -> Unit, private val item: PoemItem) : () -> Unit {
    override operator fun invoke() { onOpenPoem(item.slug) }
}
