/*
 * Renders the author destination: reads the author id from the back stack entry and passes
 * AuthorScreen callbacks that push book, web and login routes or pop back on the held controller.
 */
package ru.eldeto.app.ui.nav

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.eldeto.app.ui.screens.AuthorScreen

class AuthorRoute(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(e: NavBackStackEntry) {
        val id = e.arguments?.getInt("id") ?: 0
        val onBookClick = remember(nav) { { slug: String -> nav.navigate("book/$slug") } }
        // Encoding keeps values such as a title "A&B" (sent as "A%26B") from being split into
        // extra query parameters.
        val onWebPageRequest = remember(nav) { { u: String, t: String -> nav.navigate("web?u=${Uri.encode(u)}&t=${Uri.encode(t)}") } }
        val onLogin = remember(nav) { { nav.navigate("login") } }
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        AuthorScreen(
            authorId = id,
            onBookClick = onBookClick,
            onWebPageRequest = onWebPageRequest,
            onLogin = onLogin,
            onBack = onBack,
        )
    }
}
