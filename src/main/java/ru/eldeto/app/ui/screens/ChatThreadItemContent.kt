/*
 * Draws the chat message at a lazy-list index by passing it to MessageBubble.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import ru.eldeto.app.data.ChatMsg

class ChatThreadItemContent(
    private val items: List<ChatMsg>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ): Unit {
        // An index outside items throws, so the list's item count must equal items.size.
        val m = items[index]
        MessageBubble(m)
    }
}
