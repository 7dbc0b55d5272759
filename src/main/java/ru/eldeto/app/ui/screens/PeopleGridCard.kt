package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.data.PersonItem

private class PeopleGridCard(
    private val items: List<PersonItem>,
    private val onOpenAuthor: (String) -> Unit,
    private val onLogin: () -> Unit,
    private val scope: CoroutineScope
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(gridScope: LazyGridItemScope, i: Int) {
        val item = items[i]
        // Since the item scope parameter is named gridScope, scope here resolves to the
        // CoroutineScope field.
        PersonCard(item, onOpenAuthor, onLogin, scope)
    }
}
