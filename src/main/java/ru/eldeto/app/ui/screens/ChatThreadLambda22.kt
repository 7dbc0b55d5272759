/*
 * Bundles the chat-send inputs into a function object whose invoke passes them unchanged to
 * chatThreadScreenLambda22.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.data.ChatMsg

/**
 * Holds state references rather than values, so the call sees whatever messages, input and sending
 * contain at invocation time.
 */
class ChatThreadLambda22(val callback: () -> Unit, val scope: CoroutineScope, val messages: MutableState<List<ChatMsg>>, val input: MutableState<String>, val index: Int, val context: Context, val sending: MutableState<Boolean>, val listState: LazyListState) : () -> Unit {
    override fun invoke() = chatThreadScreenLambda22(callback, scope, messages, input, index, context, sending, listState)
}
