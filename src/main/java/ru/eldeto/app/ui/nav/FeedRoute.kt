/*
 * Renders the feed destination with FeedScreen, turning its book, room, book-list, login and
 * author clicks into pushes of the matching routes on the held controller.
 */
package ru.eldeto.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.eldeto.app.ui.screens.FeedScreen

class FeedRoute(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Remembered with nav as key, so the same lambda instance is reused across recompositions
        // until the controller changes.
        val onBookClick = remember(nav) {
            { slug: String -> nav.navigate("book/$slug") }
        }
        
        val onRoomClick = remember(nav) {
            { id: Int -> nav.navigate("room/$id") }
        }

        val onOpenBooks = remember(nav) {
            { nav.navigate("books") }
        }
        
        FeedScreen(
            onBookClick = onBookClick,
            onRoomClick = onRoomClick,
            onOpenBooks = onOpenBooks,
            onLogin = { nav.navigate("login") },
            onOpenAuthor = { id: Int -> nav.navigate("author/$id") },
        )
    }
}
