package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import ru.eldeto.app.data.ChatMsg
import kotlin.Unit
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

class ChatThreadItemContentLambda(
    private val items: List<ChatMsg>,
) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ): Unit {
        // The index must lie within items; each message is rendered as a MessageBubble.
        val m = items[index]
        MessageBubble(m)
    }
}
