/*
 * Draws one person row for a lazy-list index by taking items[i] and passing it, with the
 * open-author and login callbacks and the coroutine scope, to PersonRowItem.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.data.PersonItem

private class PeopleListRow(
    private val items: List<PersonItem>,
    private val onOpenAuthor: (String) -> Unit,
    private val onLogin: () -> Unit,
    private val scope: CoroutineScope
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(lazyScope: LazyItemScope, i: Int) {
        val item = items[i]
        PersonRowItem(item, onOpenAuthor, onLogin, scope)
    }
}
