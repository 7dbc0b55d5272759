/*
 * Builds the content of the app's side navigation drawer from a fixed, file-level table of four
 * titled groups of menu entries. The drawer shows a non-scrolling header, then a scrollable column
 * of those groups. Each row only hands its item's string key to the caller's onNavigate callback.
 * The drawer keeps no selection state, and it is up to the caller to map keys to screens and to
 * close the drawer. The order of entries in menuGroups is the order on screen.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.LocalLibrary
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.R
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * The key is the only value passed to onNavigate. The label serves as both the visible text and
 * the icon's content description. Keys are not checked for uniqueness, so two items sharing a key
 * would trigger the same navigation.
 */
private data class MenuItem(val key: String, val label: String, val icon: ImageVector)
/**
 * The title is stored in normal case and uppercased only when drawn. Items render in list order
 * under it.
 */
private data class MenuGroup(val title: String, val items: List<MenuItem>)

/** Полный перечень пунктов меню. */
private val menuGroups = listOf(
    MenuGroup("Читать", listOf(
        MenuItem("books", "Каталог книг", Icons.Filled.MenuBook),
        MenuItem("poems", "Стихи", Icons.Filled.FormatQuote),
        MenuItem("library", "Моя библиотека", Icons.Filled.LocalLibrary),
        MenuItem("top_authors", "Топ авторов", Icons.Filled.Leaderboard),
        MenuItem("reviews", "Рецензии", Icons.Filled.RateReview),
        MenuItem("search", "Поиск", Icons.Filled.Search),
    )),
    MenuGroup("Общение", listOf(
        MenuItem("chat", "Чат", Icons.Filled.Chat),
        MenuItem("radio", "Радио", Icons.Filled.Headphones),
        MenuItem("studio", "Студия", Icons.Filled.Videocam),
        MenuItem("notifications", "Уведомления", Icons.Filled.Notifications),
    )),
    MenuGroup("Автору", listOf(
        MenuItem("cabinet", "Кабинет писателя", Icons.Filled.Edit),
        MenuItem("promo", "Моя реклама", Icons.Filled.Campaign),
        MenuItem("finance", "Финансы автора", Icons.Filled.Payments),
        MenuItem("import_book", "Перенести книгу", Icons.Filled.CloudDownload),
    )),
    MenuGroup("Аккаунт", listOf(
        MenuItem("profile", "Профиль", Icons.Filled.Person),
        MenuItem("account", "Мой счёт", Icons.Filled.AccountBalanceWallet),
        MenuItem("topup", "Пополнить", Icons.Filled.Add),
        MenuItem("settings", "Настройки", Icons.Filled.Settings),
        MenuItem("info", "О проекте и документы", Icons.Filled.Info),
        MenuItem("more", "Ещё", Icons.Filled.MoreHoriz),
    )),
)

/**
 * Боковое меню: шапка с фирменным градиентом и сгруппированные пункты с иконками.
 */
@Composable
fun SideMenuContent(onNavigate: (String) -> Unit) {
    // The feedback callback is obtained once per composition and shared by every row. Each row
    // invokes it on click, before navigating.
    val tap = rememberTapFeedback()
    // widthIn caps the sheet at 320dp without setting a minimum, and fillMaxHeight stretches it to
    // the drawer's full height. The container uses the theme's surface color, which the item
    // labels' onSurface color is paired with.
    ModalDrawerSheet(
        modifier = Modifier
            .fillMaxHeight()
            .widthIn(max = 320.dp),
        drawerContainerColor = MaterialTheme.colorScheme.surface,
    ) {
        // Шапка с фирменным градиентом
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(brandGradient)
                .padding(start = 20.dp, top = 26.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the height is fixed here. contentDescription gives the wordmark a spoken name,
            // since the image has no text of its own.
            Image(
                painter = painterResource(R.drawable.logo_wordmark),
                contentDescription = "EldeTo",
                modifier = Modifier.height(26.dp),
            )
            // A small 6dp gap separates the logo from the caption.
            Spacer(Modifier.height(6.dp))
            // White at 85% opacity makes the caption slightly softer than pure white on the
            // gradient header.
            Text(
                "Меню",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 13.sp,
            )
        }

        // Список разделов
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This column scrolls, but the header above it sits outside it and stays in place.
            // Because padding follows verticalScroll, the 16dp bottom space is part of the
            // scrolled content and appears only after the last item.
            menuGroups.forEach { group ->
                Text(
                    group.title.uppercase(),
                    modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 0.dp, bottom = 4.dp),
                    color = muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                // clickable comes before padding in the modifier chain, so the whole padded,
                // full-width row is the touch and ripple area, not just the icon and label.
                group.items.forEach { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Feedback fires first, so it runs even when onNavigate triggers a
                                // change that leaves this composition.
                                tap()
                                // Only the key leaves the drawer, and nothing here closes it or
                                // marks the item as selected.
                                onNavigate(item.key)
                            }
                            .padding(horizontal = 18.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The 22dp icon is tinted with the brand color, the same for every item
                        // regardless of which screen is current.
                        Icon(
                            imageVector = item.icon,
                            contentDescription = item.label,
                            modifier = Modifier.size(22.dp),
                            tint = brand,
                        )
                        // A fixed 16dp gap keeps all labels aligned, because every icon has the
                        // same size.
                        Spacer(Modifier.width(16.dp))
                        // The label uses onSurface so it contrasts with the surface color set on
                        // the sheet.
                        Text(
                            item.label,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}
