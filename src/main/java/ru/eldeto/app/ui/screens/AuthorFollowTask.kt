/*
 * Same flow as authorFollowJob, kept private to its file: request, update state on an ok reply,
 * then clear busy.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.AuthorInfo
import ru.eldeto.app.data.BookApi

private suspend fun authorFollowTask(
    info: AuthorInfo,
    following: MutableState<Boolean>,
    subscribers: MutableState<Int>,
    busy: MutableState<Boolean>
) {
    runCatching { BookApi.authorFollow(info.id) }.onSuccess { resp ->
        if (resp.ok) {
            // The flag arrives as an integer; only 1 counts as following, any other value as not.
            following.value = resp.following == 1
            subscribers.value = resp.subscribers
        }
    }
    busy.value = false
}
