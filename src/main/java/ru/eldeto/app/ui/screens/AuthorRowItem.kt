/*
 * Renders the author at index i as a PersonRow, whose click passes that author's id and name to
 * onPick.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.eldeto.app.data.Author

class AuthorRowItem(
    private val items: List<Author>,
    private val onPick: (Int, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val u = items[i]; PersonRow(u) { onPick(u.id, u.name) }
    }
}
