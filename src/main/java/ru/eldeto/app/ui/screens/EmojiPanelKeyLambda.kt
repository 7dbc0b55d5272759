package ru.eldeto.app.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class EmojiPanelKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<String>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Maps a grid index to its emoji's key; an out-of-range index throws.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
