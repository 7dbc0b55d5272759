/*
 * Wraps the contest screen's grid content as a function object. The constructor captures the
 * contest data, the login flag and four callbacks, and invoke forwards all of them to
 * contestBodyGrid.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import ru.eldeto.app.data.ContestFull

/**
 * Содержимое сетки экрана конкурса: передаёт данные конкурса и колбэки
 * в [contestBodyGrid] вместе с LazyGridScope.
 */
class ContestBodyGridContent(
    private val full: ContestFull,
    private val loggedIn: Boolean,
    private val onEnterClick: () -> Unit,
    private val onOpenBook: (Int) -> Unit,
    private val onLogin: () -> Unit,
    private val onReload: () -> Unit,
) : Function1<LazyGridScope, Unit> {
    /**
     * The grid's scope arrives as the only argument and is passed last, after the captured values.
     */
    override fun invoke(scope: LazyGridScope) {
        contestBodyGrid(
            full,
            loggedIn,
            onEnterClick,
            onOpenBook,
            onLogin,
            onReload,
            scope
        )
    }
}
