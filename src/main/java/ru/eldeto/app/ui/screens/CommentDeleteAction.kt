/*
 * Deletes a comment through BookApi as a suspend action and calls onDeleted only after the request
 * returns without throwing; indent chooses how the id is passed.
 */
package ru.eldeto.app.ui.screens

import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.FeedComment

private class CommentDeleteAction(
    private val indent: Boolean,
    private val comment: FeedComment,
    private val onDeleted: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = runCatching {
            // Replies pass their id as the second argument, top-level comments as the first.
            if (indent) {
                BookApi.feedCommentDel(replyId = comment.id)
            } else {
                BookApi.feedCommentDel(comment.id)
            }
        }
        // runCatching swallows any failure, so on error the caller gets no callback and no
        // message.
        if (result.isSuccess) {
            onDeleted()
        }
    }
}
