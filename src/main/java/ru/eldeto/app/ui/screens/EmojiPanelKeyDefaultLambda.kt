/*
 * Key function that returns null for every item it is given.
 */
package ru.eldeto.app.ui.screens

object EmojiPanelKeyDefaultLambda : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? = null
}
