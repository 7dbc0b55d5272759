/*
 * Click callback that writes the bound category's slug into the shared selection state.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.PoemCat

internal class SelectCategoryAction(private val cat: PoemCat, private val catState: MutableState<String>) : () -> Unit {
    override operator fun invoke() { catState.value = cat.slug }
}
