/*
 * Renders the book destination: reads the slug from the back stack entry and gives BookScreen
 * callbacks that push reader, author, buy, web and login routes or pop back.
 */
package ru.eldeto.app.ui.nav

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.eldeto.app.ui.screens.BookScreen

class BookRoute(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(e: NavBackStackEntry) {
        val slug = e.arguments?.getString("slug") ?: ""
        // A bookId of 42 and an idx of 3 yield the route "reader/42/3".
        val onRead = remember(nav) { { bookId: Int, idx: Int -> nav.navigate("reader/$bookId/$idx") } }
        val onAuthor = remember(nav) { { id: Int -> nav.navigate("author/$id") } }
        val onBuy = remember(nav) { { id: Int -> nav.navigate("buy/$id") } }
        val onWebPageRequest = remember(nav) { { u: String, t: String -> nav.navigate("web?u=${Uri.encode(u)}&t=${Uri.encode(t)}") } }
        val onLogin = remember(nav) { { nav.navigate("login") } }
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        BookScreen(
            slug = slug,
            onRead = onRead,
            onOpenAuthor = onAuthor,
            onBuy = onBuy,
            onOpenWeb = { t, u -> onWebPageRequest(u, t) },
            onLogin = onLogin,
            onBack = onBack,
        )
    }
}
