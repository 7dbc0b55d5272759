/*
 * Builds one lazy-list row of outlined link chips for an author, where tapping a chip hands that
 * link's url and title to onOpenWeb, so the caller decides how to open the page. Content is an
 * extension on LazyItemScope, so it can only be called from inside a lazy list item.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * Takes the author and the callback at construction, and both are read-only, so every composition
 * draws from the same data.
 */
internal class AuthorLinksItem(
    private val author: RaAuthor,
    private val onOpenWeb: (url: String, title: String) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only the first three links are shown. An empty list still leaves the padded row in
            // place. Each chip clips before clickable, so the tap ripple stays inside the rounded
            // border.
            author.links.take(3).forEach { link ->
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .border(1.dp, muted.copy(alpha = 0.4f), RoundedCornerShape(20.dp))
                        .clickable { onOpenWeb(link.url, link.title) }
                        .padding(horizontal = 13.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The arrow is added to every title, so a blank title still produces a chip
                    // that shows only the arrow.
                    Text(
                        text = "${link.title} →",
                        color = brand,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
