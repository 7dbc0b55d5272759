/*
 * Wraps PoemLinesBlock as a list item whose heading and poem list both come from page, moreTitle
 * and more.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.eldeto.app.data.PoemPage

// Блок со стихами из page.more под заголовком page.moreTitle.
class PoemMoreItem(
    private val page: PoemPage,
    private val onOpenPoem: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Uses the same slug-or-id key as the «Читайте также» block, but passes false as an extra
        // positional argument that the other block leaves at its default.
        PoemLinesBlock(
            title = page.moreTitle,
            poems = page.more,
            onOpenPoem = { l -> onOpenPoem(l.slug.ifBlank { l.id.toString() }) },
            modifier = Modifier.padding(horizontal = 18.dp),
            false,
        )
    }
}
