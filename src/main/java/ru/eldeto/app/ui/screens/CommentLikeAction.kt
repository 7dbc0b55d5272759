/*
 * Sends a like request for a comment in a post, then copies the server's answer into the shared
 * liked and likes states.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.FeedComment

private class CommentLikeAction(
    private val comment: FeedComment,
    private val postId: Int,
    private val liked: MutableState<Boolean>,
    private val likes: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = runCatching { BookApi.feedCommentLike(comment.id, postId) }
        // On failure both states keep their previous values.
        if (result.isSuccess) {
            val resp = result.getOrThrow()
            // The server reports liked as a number; only 1 counts as liked, and any other value
            // clears it.
            setCommentLiked(liked, resp.liked == 1)
            setCommentLikes(likes, resp.likes)
        }
    }
}
