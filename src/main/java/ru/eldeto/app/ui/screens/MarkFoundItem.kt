/*
 * Builds one cell of a book row from a check response. The item index picks a reference from
 * resp.books, and the cell shows its cover and a title of up to two lines in a column 74 dp wide.
 * A tap first calls tap, then opens the book by slug through onOpenBook, or through onOpenWeb when
 * that callback is null.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MarkFoundItem(
    private val resp: MarkCheckResp,
    private val tap: () -> Unit,
    private val onOpenBook: ((String) -> Unit)?,
    private val onOpenWeb: (String, String) -> Unit,
) : @Composable
    LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within resp.books, or this lookup throws.
        val ref = resp.books[index]
        // The click lambda is remembered against the book and all three callbacks, so it is
        // rebuilt only when one of them changes.
        val onClick = remember(ref, tap, onOpenBook, onOpenWeb) {
            {
                tap()
                if (onOpenBook != null) onOpenBook(ref.slug)
                else onOpenWeb(markSite + "/kniga.php?slug=" + ref.slug, ref.title)
            }
        }
        Column(
            modifier = Modifier.width(74.dp).clickable(onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CoverImage(ref.cover, ref.title, Modifier.width(74.dp).height(104.dp))
            Text(
                ref.title,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
