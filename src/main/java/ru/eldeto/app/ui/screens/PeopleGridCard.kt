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
    override operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val item = items[i]
        // this.scope is the CoroutineScope field; plain scope here would name the
        // LazyGridItemScope parameter, which shadows it.
        PersonCard(item, onOpenAuthor, onLogin, this.scope)
    }
}
