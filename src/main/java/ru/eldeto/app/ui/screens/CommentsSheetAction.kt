/*
 * Captures a comment's context into a no-argument callback that hands everything to
 * runCommentsSheetAction and returns its result.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.data.FeedComment

private class CommentsSheetAction(
    private val flag: Boolean,
    private val onLike: () -> Any?,
    private val onDelete: () -> Any?,
    private val scope: CoroutineScope,
    private val comment: FeedComment,
    private val postId: Int,
    private val liked: MutableState<*>,
    private val likes: MutableState<*>,
) : () -> Any? {
    /**
     * Nothing is decided here: any choice between onLike and onDelete, and any change to liked and
     * likes, happens inside runCommentsSheetAction, rerun with the same values on every call.
     */
    override fun invoke(): Any? = runCommentsSheetAction(
        flag = flag,
        onLike = onLike,
        onDelete = onDelete,
        scope = scope,
        comment = comment,
        postId = postId,
        liked = liked,
        likes = likes,
    )
}
