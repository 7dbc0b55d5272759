/*
 * Draws one poem's like pill, followed by its view and comment counters. The pill reads and writes
 * three caller-owned MutableState holders. likedState and likesState mirror the server's answer,
 * and busyLikeState stops requests from overlapping. A click sends guests to onLogin. For a
 * signed-in user, it starts a coroutine in the given scope that calls BookApi.bookLike and then
 * clears the busy flag.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.PoemFull
import ru.eldeto.app.ui.theme.brand

/** Кнопка «Нравится» и счётчики. */
class PoemLikeRow(
    private val poem: PoemFull,
    private val likedState: MutableState<Boolean>,
    private val likesState: MutableState<Int>,
    private val busyLikeState: MutableState<Boolean>,
    private val loggedIn: Boolean,
    private val onLogin: () -> Unit,
    private val tap: () -> Unit,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The pill's background follows likedState, so it recolours as
                                // soon as a response changes the liked flag.
                                Row(
                                    Modifier
                                        .clip(RoundedCornerShape(22.dp))
                                        .background(if (likedState.value) brand.copy(alpha = 0.14f) else MaterialTheme.colorScheme.surface)
                                        .clickable {
                                            // Guests never reach the network call: they only
                                            // trigger onLogin, and tap is not called for them.
                                            if (!loggedIn) onLogin()
                                            else if (!busyLikeState.value) {
                                                // The busy flag is set before the coroutine
                                                // launches. A second click during the request
                                                // therefore fails the check above and sends no
                                                // duplicate like.
                                                tap(); busyLikeState.value = true
                                                scope.launch {
                                                    // The server's answer replaces local state instead
                                                    // of toggling it. Liked is true only when r.liked
                                                    // equals 1, and likesState takes r.likes as given.
                                                    // An exception is absorbed by runCatching and leaves
                                                    // both values unchanged.
                                                    runCatching { BookApi.bookLike(poem.id) }.onSuccess { r ->
                                                        likedState.value = r.liked == 1; likesState.value = r.likes
                                                    }
                                                    // This runs after both success and failure, so the
                                                    // pill becomes clickable again even when the request
                                                    // throws.
                                                    busyLikeState.value = false
                                                }
                                            }
                                        }
                                        .padding(horizontal = 14.dp, vertical = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        if (likedState.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                        contentDescription = "Нравится", modifier = Modifier.size(18.dp), tint = brand,
                                    )
                                    // A count of zero or less shows the word instead of a number:
                                    // 0 likes displays «  Нравится», while 3 displays «  3». The
                                    // leading spaces separate the text from the icon.
                                    Text(
                                        if (likesState.value > 0) "  ${likesState.value}" else "  Нравится",
                                        color = brand, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                                    )
                                }
                                Spacer(Modifier.width(16.dp))
                                PoemStat(Icons.Filled.Visibility, poem.views)
                                // The comment counter and its spacer appear only when
                                // poem.comments is above zero, whereas views are always shown.
                                if (poem.comments > 0) { Spacer(Modifier.width(16.dp)); PoemStat(Icons.Filled.ChatBubbleOutline, poem.comments) }
                            }
    }
}
