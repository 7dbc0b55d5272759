package ru.eldeto.app.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class EmojiPanelContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<String>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Resolves the index to its emoji before calling contentType; a bad index throws.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}
