/*
 * Renders one book's header as a lazy list item: the cover on the left and a weighted text column
 * on the right. The column reads BookFull fields directly for the title, a clickable author name,
 * stars with the view count, genre names, badges and a price line. One free test, is_free equal to
 * 1 or a price of zero or less, picks both the badge and the price colour, while priceLabel
 * supplies the price text.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.data.BookFull
import ru.eldeto.app.ui.theme.accent
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.gold
import ru.eldeto.app.ui.theme.muted

// Header item of the book list: cover, title, author link, stats, badges and price.
private class BookItemContent(
    private val book: BookFull,
    private val onOpenAuthor: (Int) -> Unit,
) {
    /**
     * As an operator, an instance is called like a function inside a lazy item block, with the
     * book and callback fixed at construction.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Book3DCover(book.cover, book.title, Modifier.width(124.dp).height(186.dp))
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives the column the width left after the 124 dp cover and the 14 dp
            // spacer, so long titles wrap.
            Column(Modifier.weight(1f)) {
                Text(book.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                // Clicks only reach onOpenAuthor when the author id is positive, so an id of 0 or
                // below does nothing.
                Text(
                    book.author.name,
                    color = brand,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 4.dp).clickable { if (book.author.id > 0) onOpenAuthor(book.author.id) },
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Stars(book.rating)
                    Text("  ·  ${book.views} просм.", color = muted, fontSize = 12.sp)
                }
                // An empty genre list drops the whole line and its top padding.
                if (book.genres.isNotEmpty()) Text(book.genres.joinToString(", ") { it.name }, color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (book.chapters_count > 0) DetailBadge("${book.chapters_count} глав", brand)
                    // Free takes priority over exclusive, so a book with is_free 1 and exclusive 1
                    // shows only the free badge. A price of 0.0 counts as free even when is_free
                    // is 0.
                    if (book.is_free == 1 || book.price <= 0.0) DetailBadge("Бесплатно", accent) else if (book.exclusive == 1) DetailBadge("Эксклюзив", brand)
                }
                Text(
                    priceLabel(book.price, book.is_free),
                    color = if (book.is_free == 1 || book.price <= 0.0) accent else brand,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }
    }
}

/** Five stars, as many of them gold as the rating rounds to: 4.7 gives 5, 3.2 gives 3. */
@Composable
private fun Stars(rating: Double) = Row {
    // Math.round rounds halves up, so 2.5 gives three gold stars. A rating above 5 still shows
    // five, and a negative rating shows none.
    repeat(5) { i ->
        Icon(Icons.Filled.Star, null, Modifier.size(14.dp), tint = if (i < Math.round(rating)) gold else muted.copy(alpha = 0.3f))
    }
}
