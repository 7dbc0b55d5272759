/*
 * Renders one row of a followers or following list, building open and follow callbacks for the
 * person at the index and passing them to FollowerRow. The follow callback either sends the user
 * to login or launches the follow toggle request in the given scope. It then writes the result
 * into the shared people list, which the list observes. Rows are read from items by index, while
 * updates go to people, matched by id.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.FollowPerson

/** Строка списка подписчиков/подписок для LazyListScope.items. */
internal class FollowersItemContent(
    private val items: List<FollowPerson>,
    private val onOpenAuthor: (Int) -> Unit,
    private val onLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val isMine: MutableState<Boolean>,
    private val people: SnapshotStateList<FollowPerson>,
    private val kind: MutableState<String>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val p = items[index]
        val mine = isMine.value
        // Keyed on p, so the callback always opens the author shown in this row.
        val onOpen: () -> Unit = remember(onOpenAuthor, p) { { onOpenAuthor(p.id) } }
        val onFollow: () -> Unit = remember(onLogin, scope, p) {
            {
                // A thrown or failed authorFollow is dropped via runCatching, and a response that
                // is not ok changes nothing.
                if (!Session.loggedIn) onLogin()
                else scope.launch {
                    runCatching { BookApi.authorFollow(p.id) }.getOrNull()?.let { r ->
                        if (r.ok) {
                            // The match is by id, not index, because people need not line up with
                            // items; if the person is absent, the index is -1 and nothing is
                            // updated.
                            val keep = people.indexOfFirst { it.id == p.id }
                            if (keep >= 0)
                                // Replacing the element with a copy notifies snapshot readers. The
                                // mutual flag tracks the new state only on the "followers" tab;
                                // for example, following back a follower marks them mutual, and on
                                // other tabs it stays unchanged.
                                people[keep] = people[keep]
                                    .copy(following = r.following, i_follow = r.following,
                                        mutual = if (kind.value == "followers") r.following
                                        else people[keep].mutual)
                        }
                    }
                }
            }
        }
        FollowerRow(p, mine, onOpen, onFollow)
    }
}
