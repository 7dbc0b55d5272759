/*
 * Calls BookApi.authorFollow with the author's id and, only when the response reports ok, copies
 * its follow flag and subscriber count into the caller's Compose states.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.AuthorInfo
import ru.eldeto.app.data.BookApi

internal suspend fun authorFollowJob(
    info: AuthorInfo,
    following: MutableState<Boolean>,
    subscribers: MutableState<Int>,
    busy: MutableState<Boolean>
) {
    runCatching { BookApi.authorFollow(info.id) }.onSuccess { resp ->
        if (resp.ok) {
            following.value = resp.following == 1
            subscribers.value = resp.subscribers
        }
    }
    // Reached whether the call threw or returned not ok, so busy is cleared after every attempt.
    busy.value = false
}
