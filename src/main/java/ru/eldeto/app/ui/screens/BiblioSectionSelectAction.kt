/*
 * No-argument click callback that writes its captured character into the shared selection state.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState

import ru.eldeto.app.data.BiblioChar

class BiblioSectionSelectAction(
    private val c: BiblioChar,
    private val selected: MutableState<BiblioChar?>
) : () -> Unit {
    override fun invoke() {
        selected.value = c
    }
}
