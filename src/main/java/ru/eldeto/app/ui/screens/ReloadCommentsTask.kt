/*
 * Runs reloadComments for a post as a suspend action, so whoever invokes it waits until the reload
 * finishes; it starts no coroutine of its own.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.data.FeedComment

private class ReloadCommentsTask(
    private val postId: Int,
    private val onCountChanged: (Int) -> Unit,
    private val list: MutableState<List<FeedComment>?>,
    private val err: MutableState<String>,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reloadComments(postId, onCountChanged, list, err, loading)
    }
}
