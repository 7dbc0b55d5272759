package ru.eldeto.app.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Default per-item function that ignores its argument and always returns null.
 */
object EmojiPanelKeyDefaultLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? = null
}
