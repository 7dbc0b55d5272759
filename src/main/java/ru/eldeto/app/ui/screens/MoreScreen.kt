/*
 * Builds a screen titled "Все разделы" that shows a header over a two-column grid of cards, one
 * card per site section. Each section's address is the current Net.base, minus any trailing slash,
 * joined to a fixed path. The section list is rebuilt on every read, so it follows whatever
 * Net.base holds at that moment. Tapping a card hands that section's URL and title to the caller's
 * onOpen, which decides how the page is shown.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Feed
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ru.eldeto.app.data.Net
import ru.eldeto.app.ui.theme.gold

private val SITE: String get() = Net.base.trimEnd('/')

/**
 * Holds one grid entry: the title is both shown on the card and passed to onOpen, the icon is
 * decorative, and the url is absolute.
 */
private data class Sec(val title: String, val icon: ImageVector, val url: String)

/**
 * This is a getter rather than a stored list, so every access builds fresh Sec objects from the
 * current SITE. Its 13 entries fill two columns as seven rows, with a single card in the last row.
 */
private val sections get() = listOf(
    Sec("Кабинет писателя", Icons.Default.HistoryEdu, "$SITE/redaktor.php"),
    Sec("Моя реклама", Icons.Default.TrendingUp, "$SITE/la_promo.php"),
    Sec("Лента сообщества", Icons.Default.Feed, "$SITE/index.php?link1=home"),
    Sec("Уведомления", Icons.Default.Notifications, "$SITE/index.php?link1=notifications"),
    Sec("Создать книгу", Icons.Default.Edit, "$SITE/redaktor.php?book=new"),
    Sec("Мои книги", Icons.Default.MenuBook, "$SITE/redaktor.php"),
    Sec("Авторы и читатели", Icons.Default.People, "$SITE/chitateli.php"),
    Sec("Наставники", Icons.Default.Star, "$SITE/nastavniki.php"),
    Sec("Конкурсы", Icons.Default.EmojiEvents, "$SITE/konkursy.php"),
    Sec("Издание книги", Icons.Default.Print, "$SITE/izdanie.php"),
    Sec("Справка · Вики", Icons.Default.Help, "$SITE/wiki.php"),
    Sec("Мой счёт", Icons.Default.AccountBalanceWallet, "$SITE/schet.php"),
    Sec("Настройки", Icons.Default.Settings, "$SITE/index.php?link1=settings"),
)

/**
 * The callback receives the URL first and the title second.
 */
@Composable
fun MoreScreen(onOpen: (String, String) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        BrandHeader("Все разделы")
        // Uses exactly two columns of equal width, with 12dp around the grid and 12dp between
        // cards in both directions.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Reading sections here rebuilds the list whenever this content block runs. Cards
            // appear in list order, filling left to right and then top to bottom.
            items(sections) { s ->
                Card(
                    modifier = Modifier.clickable { onOpen(s.url, s.title) },
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1B0A0A)),
                ) {
                    // Filling the card's width makes the whole card surface, not just its text,
                    // line up the icon and title.
                    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The icon has no content description because the title text next to it
                        // already names the section.
                        Icon(s.icon, null, tint = gold)
                        Spacer(Modifier.width(10.dp))
                        Text(s.title, color = Color.White, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }
    }
}
