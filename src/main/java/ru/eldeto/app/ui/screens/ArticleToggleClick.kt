/*
 * Click handler that calls tap, then stores the opposite of the captured open state for the
 * article in expanded.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

private class ArticleToggleClick(val tap: () -> Unit, val expanded: SnapshotStateMap<String, Boolean>, val article: WikiArticle, val open: Boolean) : Function0<Unit> {
    override fun invoke() {
        tap()
        expanded[article.id] = !open
    }
}
