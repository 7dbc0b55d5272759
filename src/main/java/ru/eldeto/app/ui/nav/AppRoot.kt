/*
 * Builds the root screen: a Scaffold whose bottom area stacks an optional update banner above a
 * five-tab bar, and whose body is a NavHost mapping string routes to screens. The banner and bar
 * appear only while the current route equals a tab route, so screens such as "book/{slug}" fill
 * the screen without them. On first composition two effects run once: one loads the saved session,
 * the other fetches the latest app version and, if it is newer, stores it in banner state. Tab
 * taps go through TabBarItems.
 */
package ru.eldeto.app.ui.nav

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Feed
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ru.eldeto.app.core.Device
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.AppVersion
import ru.eldeto.app.data.UpdateApi
import ru.eldeto.app.ui.screens.UpdateBanner
import ru.eldeto.app.ui.screens.currentVersionCode

/**
 * Order here is the order of bar items. Each route must equal a NavHost route string exactly,
 * because showBar and the selected flag compare plain strings.
 */
private val tabs = listOf(
    Tab("books", "Книги", Icons.Filled.MenuBook),
    Tab("feed", "Лента", Icons.Filled.Feed),
    Tab("studio", "Студия", Icons.Filled.Videocam),
    Tab("chat", "Чат", Icons.Filled.Chat),
    Tab("profile", "Профиль", Icons.Filled.Person)
)

@Composable
fun AppRoot() {
    val nav = rememberNavController()
    // подгружаем сохранённую сессию при старте
    LaunchedEffect(Unit) { Session.load() }
    // Observing the back stack as state recomposes this function on every navigation, so current
    // and showBar follow the visible screen.
    val backStack by nav.currentBackStackEntryAsState()
    // This is the route pattern, not the filled-in path: on an author screen it reads
    // "author/{id}", which is why no tab matches it.
    val current = backStack?.destination?.route
    // For example, "feed" gives true, while "search" or a null route before the graph is set gives
    // false.
    val showBar = tabs.any { it.route == current }
    val ctx = LocalContext.current
    // авто-апдейт: проверяем новую версию при старте и показываем баннер
    var update by remember { mutableStateOf<AppVersion?>(null) }
    // Set only by "later", and kept only by remember, so nothing is saved to storage.
    var updateDismissed by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once when AppRoot enters composition. Any failure in the lookup or
    // the request is swallowed, update stays null and no banner shows.
    LaunchedEffect(Unit) {
        runCatching {
            // versionName may be null, and any lookup error falls back to an empty string.
            val vname = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty() }.getOrDefault("")
            val v = UpdateApi.latest(Device.id(ctx), vname)
            // With an installed code of 41, a server code of 42 and a non-blank apk_url, the
            // banner shows. A code of 41 or 42, or a blank URL, leaves update null.
            if (v.version_code > currentVersionCode(ctx) && v.apk_url.isNotBlank()) update = v
        }
    }
    Scaffold(
        bottomBar = {
            Column {
                // The !! re-reads state that was just checked for null. Install hands apk_url to
                // ACTION_VIEW, and an error starting the activity is ignored.
                if (showBar && update != null && !updateDismissed) UpdateBanner(
                    update!!,
                    onInstall = { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update!!.apk_url))) } },
                    onLater = { updateDismissed = true },
                )
                if (showBar) NavigationBar {
                    TabBarItems(current, nav)
                }
            }
        }
    ) { pad ->
        NavHost(navController = nav, startDestination = "books", modifier = Modifier.padding(pad)) {
            // ── 5 табов ──
            composable("books") { BooksContent(nav) }
            // The route object is built with the controller and then invoked with the back-stack
            // entry, which carries the route arguments.
            composable("feed") { with(FeedRoute(nav)) { invoke(it) } }
            composable("studio") { with(StudioDestination(nav)) { invoke(it) } }
            composable("chat") { with(ChatDestination(nav)) { invoke(it) } }
            composable("profile") { ProfileContent(nav) }
            // ── дополнительные экраны ──
            composable("notifications") { NotificationsContent(nav) }
            composable("more") { MoreContent(nav) }
            // Both query arguments are optional. Navigating to "web" alone gives u an empty string
            // and t the default title.
            composable("web?u={u}&t={t}", listOf(navArgument("u") { type = NavType.StringType; defaultValue = "" }, navArgument("t") { type = NavType.StringType; defaultValue = "Раздел" })) { WebContent(nav, it) }
            // ── вложенные маршруты (открываются поверх таба, с возвратом) ──
            composable("search") { SearchContent(nav) }          // поиск
            composable("library") { LibraryContent(nav) }        // каталог
            // Typed as Int, so a path whose id segment is not an integer does not match this
            // destination.
            composable("author/{id}", listOf(navArgument("id") { type = NavType.IntType })) { with(AuthorRoute(nav)) { invoke(it) } }   // профиль автора
            // Without a declared type, slug is read as a string.
            composable("book/{slug}") { with(BookRoute(nav)) { invoke(it) } }
            composable("reader/{bookId}/{idx}", listOf(navArgument("bookId") { type = NavType.IntType }, navArgument("idx") { type = NavType.IntType })) { with(ReaderRoute(nav)) { invoke(it) } }
            composable("room/{id}", listOf(navArgument("id") { type = NavType.IntType })) { with(RoomDestination(nav)) { invoke(it) } }
            composable("buy/{id}", listOf(navArgument("id") { type = NavType.IntType })) { with(PaymentDestination(nav)) { invoke(it) } }
            composable("topup") { with(TopUpDestination(nav)) { invoke(it) } }            // пополнение баланса
            composable("account") { with(AccountDestination(nav)) { invoke(it) } }     // аккаунт
            composable("login") { with(LoginDestination(nav)) { invoke(it) } }          // вход
            // ── экраны профиля ──
            composable("settings") { SettingsContent(nav) }
            composable("notify_prefs") { NotifyPrefsContent(nav) }
            composable("info") { InfoContent(nav) }
            // kind also has no declared type, so it arrives as a string inside the entry passed to
            // the screen.
            composable("followers/{kind}") { FollowersContent(nav, it) }
            composable("cabinet") { CabinetContent(nav) }
            composable("chapters/{bookId}", listOf(navArgument("bookId") { type = NavType.IntType })) { ChaptersContent(nav, it) }
            composable("import") { ImportContent(nav) }
        }
    }
}

/** A bottom-bar tab: its route, label and icon. */
data class Tab(val route: String, val label: String, val icon: ImageVector)

/** One bar item per tab; a tap switches to that tab, keeping each tab's own back stack. */
@Composable
fun RowScope.TabBarItems(current: String?, nav: NavHostController) {
    /**
     * Each tap pops everything above the start destination and saves its state, then restores any
     * state saved for the target tab. launchSingleTop stops a repeated tap on the current tab from
     * stacking a second copy.
     */
    tabs.forEach { tab ->
        NavigationBarItem(
            selected = current == tab.route,
            onClick = {
                nav.navigate(tab.route) {
                    // The start destination is "books", so that tab always stays at the bottom of
                    // the stack.
                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            },
            icon = { Icon(tab.icon, tab.label) },
            label = { Text(tab.label) },
        )
    }
}
