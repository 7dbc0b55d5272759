/*
 * Renders the chat summary at index i as a ConversationRow; a click first calls tap, then passes
 * the summary user's id and name to onOpenThread.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.eldeto.app.data.ChatSummary

class ChatRowItem(
    private val items: List<ChatSummary>,
    private val tap: () -> Unit,
    private val onOpenThread: (Int, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val sum = items[i]
        ConversationRow(sum) { tap(); onOpenThread(sum.user.id, sum.user.name) }
    }
}
