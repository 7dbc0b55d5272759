/*
 * Wraps CommentsSection as a list item for one poem, passing it the poem id, the login state and
 * the login callback.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.eldeto.app.data.PoemFull

// Комментарии к стихотворению.
class PoemCommentsItem(
    private val poem: PoemFull,
    private val loggedIn: Boolean,
    private val onLogin: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The fourth argument is always true here.
        CommentsSection(
            poem.id,
            loggedIn,
            onLogin,
            true,
        )
    }
}
