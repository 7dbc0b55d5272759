/*
 * Sets the comment as reply target, then overwrites the draft text with a shortened quote.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.FeedComment

private class QuoteReplyAltAction(
    private val comment: FeedComment,
    private val replyTo: MutableState<FeedComment?>,
    private val text: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(q: String) {
        setReplyTo(replyTo, comment)
        // Only the first 140 characters survive, wrapped in guillemets and ended by a newline.
        setCommentText(text, "«${q.take(140)}»\n")
    }
}
