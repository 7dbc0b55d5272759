/*
 * Wraps a set of chat-screen state holders and helpers into a no-argument function object that
 * forwards all of them to chatThreadScreenLambda1 when invoked.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.data.ChatMsg

/**
 * Arguments are captured once at construction; index is a plain Int value, while the MutableState
 * holders are shared, so later writes to them are visible when invoke runs.
 */
class ChatThreadLambda1(val launcher: ManagedActivityResultLauncher<String, Uri?>, val callback: () -> Unit, val context: Context, val scope: CoroutineScope, val messages: MutableState<List<ChatMsg>>, val input: MutableState<String>, val sending: MutableState<Boolean>, val recording: MutableState<Boolean>, val index: Int, val reload: MutableState<Int>, val listState: LazyListState) : () -> Unit {
    override fun invoke() = chatThreadScreenLambda1(launcher, callback, context, scope, messages, input, sending, recording, index, reload, listState)
}
