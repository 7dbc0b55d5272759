/*
 * Packs a coroutine scope, three mutable states and a callback into a no-argument function object;
 * each call forwards them all to bookEditScreenAction.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class BookEditScreenAction(
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val callback: (Any?) -> Any?,
) : () -> Any? {
    override fun invoke(): Any? = bookEditScreenAction(scope, state, secondState, thirdState, callback)
}
