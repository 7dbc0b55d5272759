/*
 * Produces a no-argument callback that reloads a post's comments in a new coroutine, sharing the
 * list, error and loading states with reloadComments.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.eldeto.app.data.FeedComment

private class ReloadCommentsAction(
    private val scope: CoroutineScope,
    private val postId: Int,
    private val onCountChanged: (Int) -> Unit,
    private val list: MutableState<List<FeedComment>?>,
    private val err: MutableState<String>,
    private val loading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke never waits for the reload, and the job ends if the
        // scope is cancelled.
        scope.launch {
            reloadComments(postId, onCountChanged, list, err, loading)
        }
    }
}
