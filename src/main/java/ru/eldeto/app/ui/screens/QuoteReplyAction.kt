/*
 * Starts a quoted reply by setting the reply target and replacing the draft with the quote.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.FeedComment

private class QuoteReplyAction(
    private val comment: FeedComment,
    private val replyTo: MutableState<FeedComment?>,
    private val text: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(q: String) {
        setReplyTo(replyTo, comment)
        // Keeps at most 140 characters in guillemets plus a newline, so a 200-character quote
        // shrinks to its first 140.
        setCommentText(text, "«${q.take(140)}»\n")
    }
}
