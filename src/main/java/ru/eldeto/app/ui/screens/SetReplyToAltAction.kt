/*
 * Wraps a comment so that invoking the callback stores it in replyTo as the reply target.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.FeedComment

private class SetReplyToAltAction(
    private val comment: FeedComment,
    private val replyTo: MutableState<FeedComment?>,
) : () -> Unit {
    override fun invoke() = setReplyTo(replyTo, comment)
}
