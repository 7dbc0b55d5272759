/*
 * Holds a callback that, when called, makes the captured comment the target of the reply being
 * written.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.FeedComment

private class SetReplyToAction(
    private val comment: FeedComment,
    private val replyTo: MutableState<FeedComment?>,
) : () -> Unit {
    override fun invoke() = setReplyTo(replyTo, comment)
}
