/*
 * Wraps PoemLinesBlock as a list item that shows page.also under a fixed heading and passes the
 * chosen poem's key to onOpenPoem.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.eldeto.app.data.PoemPage

// Блок «Читайте также».
class PoemAlsoItem(
    private val page: PoemPage,
    private val onOpenPoem: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The key is the slug, or id.toString() when the slug is blank, so an empty or
        // whitespace-only slug still yields a usable key.
        PoemLinesBlock(
            title = "Читайте также",
            poems = page.also,
            onOpenPoem = { l -> onOpenPoem(l.slug.ifBlank { l.id.toString() }) },
            modifier = Modifier.padding(horizontal = 18.dp),
        )
    }
}
