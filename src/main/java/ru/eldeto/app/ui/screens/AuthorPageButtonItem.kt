/*
 * Renders a full-width text button that passes the author's id to onOpenAuthor when tapped, and
 * Content must run inside a lazy list item.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.ui.theme.brand

internal class AuthorPageButtonItem(
    private val onOpenAuthor: (Int) -> Unit,
    private val author: RaAuthor,
) {

    @Composable
    fun LazyItemScope.Content() {
        // Because clickable comes before padding, the whole padded area takes the tap, not just
        // the glyphs.
        Text(
            text = "Открыть полную страницу автора",
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenAuthor(author.id) }
                .padding(horizontal = 16.dp, vertical = 18.dp),
            color = brand,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
