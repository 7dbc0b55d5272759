package ru.eldeto.app.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ChatThreadKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Maps an index to its element's key; an out-of-range index throws.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
