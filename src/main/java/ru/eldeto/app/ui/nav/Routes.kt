/*
 * Route strings carry their data in path segments (book/…, followers/…, chapters/…) or, for the
 * web route, in the u and t query values that openWeb encodes. Each back callback pops the back
 * stack, and each onLogin callback goes to the login route.
 */
package ru.eldeto.app.ui.nav

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.eldeto.app.data.Net
import ru.eldeto.app.ui.screens.BooksScreen
import ru.eldeto.app.ui.screens.CabinetScreen
import ru.eldeto.app.ui.screens.ChaptersEditScreen
import ru.eldeto.app.ui.screens.FollowersScreen
import ru.eldeto.app.ui.screens.ImportBookScreen
import ru.eldeto.app.ui.screens.InfoScreen
import ru.eldeto.app.ui.screens.LibraryScreen
import ru.eldeto.app.ui.screens.MoreScreen
import ru.eldeto.app.ui.screens.NotificationsScreen
import ru.eldeto.app.ui.screens.NotifyPrefsScreen
import ru.eldeto.app.ui.screens.ProfileScreen
import ru.eldeto.app.ui.screens.READERS
import ru.eldeto.app.ui.screens.SearchScreen
import ru.eldeto.app.ui.screens.SettingsScreen
import ru.eldeto.app.ui.screens.WebScreen

// AppRoot's routes that have no holder class in this package: each shows its screen and turns the
// screen's callbacks into navigation.

/** Opens a page of the site in the web route, with its title. */
private fun NavHostController.openWeb(url: String, title: String) =
    navigate("web?u=${Uri.encode(url)}&t=${Uri.encode(title)}")

/**
 * The book key is put into the path as it is, without encoding.
 */
@Composable
fun BooksContent(nav: NavHostController) =
    BooksScreen(onBook = { nav.navigate("book/$it") }, onSearch = { nav.navigate("search") })

/**
 * Each book found opens its book route; back returns to whatever opened search.
 */
@Composable
fun SearchContent(nav: NavHostController) =
    SearchScreen(onBook = { nav.navigate("book/$it") }, onBack = { nav.popBackStack() })

/**
 * Login is pushed on top, so popping it returns to the library.
 */
@Composable
fun LibraryContent(nav: NavHostController) =
    LibraryScreen(onBook = { nav.navigate("book/$it") }, onLogin = { nav.navigate("login") }, onBack = { nav.popBackStack() })

/**
 * kind becomes the followers/{kind} segment that FollowersContent reads back.
 */
@Composable
fun ProfileContent(nav: NavHostController) = ProfileScreen(
    onLogin = { nav.navigate("login") },
    onLibrary = { nav.navigate("library") },
    onTopup = { nav.navigate("topup") },
    onAccount = { nav.navigate("account") },
    onMore = { nav.navigate("more") },
    onNotifications = { nav.navigate("notifications") },
    onCabinet = { nav.navigate("cabinet") },
    onSettings = { nav.navigate("settings") },
    onOpenFollowers = { kind -> nav.navigate("followers/$kind") },
)

/**
 * Notification links open as site pages, with the title the screen supplies.
 */
@Composable
fun NotificationsContent(nav: NavHostController) = NotificationsScreen(
    onOpenWeb = { url, title -> nav.openWeb(url, title) },
    onLogin = { nav.navigate("login") },
    onBack = { nav.popBackStack() },
)

/**
 * MoreScreen gets no back callback here; each entry opens as a site page.
 */
@Composable
fun MoreContent(nav: NavHostController) = MoreScreen(onOpen = { url, title -> nav.openWeb(url, title) })

/**
 * Navigation decodes u and t. A missing u gives an empty URL, and a missing t gives the title
 * Раздел.
 */
@Composable
fun WebContent(nav: NavHostController, e: NavBackStackEntry) =
    WebScreen(e.arguments?.getString("u").orEmpty(), e.arguments?.getString("t") ?: "Раздел") { nav.popBackStack() }

/**
 * onProfile pops like onBack, returning to the entry below settings. Support and privacy are site
 * pages under Net.base.
 */
@Composable
fun SettingsContent(nav: NavHostController) = SettingsScreen(
    onBack = { nav.popBackStack() },
    onNotifications = { nav.navigate("notifications") },
    onAccount = { nav.navigate("account") },
    onProfile = { nav.popBackStack() },
    onLegal = { nav.navigate("info") },
    onSupport = { nav.openWeb("${Net.base}podderzhka.php", "Поддержка") },
    onPrivacy = { nav.openWeb("${Net.base}pravila.php?doc=pdn", "Политика конфиденциальности") },
    onLogin = { nav.navigate("login") },
    onPushSettings = { nav.navigate("notify_prefs") },
)

@Composable
fun NotifyPrefsContent(nav: NavHostController) =
    NotifyPrefsScreen(onBack = { nav.popBackStack() }, onLogin = { nav.navigate("login") })

/** This version has no reviews screen: an entry that names a route opens its page on the site. */
@Composable
fun InfoContent(nav: NavHostController) = InfoScreen(
    onOpen = { url, title -> nav.openWeb(url, title) },
    onRoute = { route -> READERS.firstOrNull { it.route == route }?.let { nav.openWeb(it.url, it.title) } },
    onBack = { nav.popBackStack() },
)

/**
 * userId is 0 here, and kind falls back to followers when it is absent. A follow tap goes to login
 * whichever person was tapped.
 */
@Composable
fun FollowersContent(nav: NavHostController, e: NavBackStackEntry) = FollowersScreen(
    userId = 0,
    initialKind = e.arguments?.getString("kind") ?: "followers",
    onUserClick = { nav.navigate("author/$it") },
    onFollowClick = { nav.navigate("login") },
    onBack = { nav.popBackStack() },
)

/**
 * An existing book opens its chapter list by id; a new one opens the site editor with book=new.
 */
@Composable
fun CabinetContent(nav: NavHostController) = CabinetScreen(
    onBack = { nav.popBackStack() },
    onOpenBook = { nav.navigate("chapters/$it") },
    onNewBook = { nav.openWeb("${Net.base}redaktor.php?book=new", "Новая книга") },
    onLogin = { nav.navigate("login") },
    onImport = { nav.navigate("import") },
)

/** A chapter opens in the site's editor; chapter 0 is a new one. */
@Composable
fun ChaptersContent(nav: NavHostController, e: NavBackStackEntry) = ChaptersEditScreen(
    bookId = e.arguments?.getInt("bookId") ?: 0,
    onBack = { nav.popBackStack() },
    onOpenChapter = { book, chapter -> nav.openWeb("${Net.base}redaktor.php?book=$book&chapter=$chapter", "Редактор") },
)

/**
 * popUpTo with inclusive drops the import entry, so back from the new draft's chapters skips the
 * import screen.
 */
@Composable
fun ImportContent(nav: NavHostController) = ImportBookScreen(
    onBack = { nav.popBackStack() },
    onOpenDraft = { nav.navigate("chapters/$it") { popUpTo("import") { inclusive = true } } },
    onLogin = { nav.navigate("login") },
)
