/*
 * Sends a like request for the poem and copies the server's like flag and count into the screen
 * state.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.PoemFull

private suspend fun likePoem(
    full: PoemFull,
    liked: MutableState<Boolean>,
    likes: MutableState<Int>,
    busyLike: MutableState<Boolean>,
) {
    // A thrown error or a reply without ok leaves liked and likes unchanged.
    runCatching { BookApi.bookLike(full.id) }.getOrNull()?.let { r ->
        if (r.ok) {
            liked.value = r.liked == 1
            likes.value = r.likes
        }
    }
    // Reset after success, failure or a thrown error alike.
    busyLike.value = false
}
