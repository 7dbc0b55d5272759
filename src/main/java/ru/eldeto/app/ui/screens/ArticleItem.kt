/*
 * Draws one article row of a lazy list by index. The row's open state comes from the shared
 * expanded map, and tapping the row flips that state.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ArticleItem(val items: List<WikiArticle>, val expanded: SnapshotStateMap<String, Boolean>, val searching: Boolean, val tap: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // без явного выбора пользователя статья раскрыта только во время поиска
        val open = expanded[item.id] ?: searching
        WikiArticleCard(item, open, {
            tap()
            // Storing the inverse of what is shown turns a default into an explicit choice: during
            // search, an unset entry shows open, so a tap stores false.
            expanded[item.id] = !open
        })
    }
}
