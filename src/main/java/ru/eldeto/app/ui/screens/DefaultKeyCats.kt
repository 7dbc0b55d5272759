/*
 * Key function that returns null for every item it gets.
 */
package ru.eldeto.app.ui.screens

internal object DefaultKeyCats : Function1<Any?, Nothing?> {
        override operator fun invoke(item: Any?): Nothing? = null
    }
