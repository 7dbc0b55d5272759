/*
 * Renders the reader destination: takes the book id and start index from the back stack entry and
 * lets ReaderScreen pop back, open login or push the buy route.
 */
package ru.eldeto.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.eldeto.app.ui.screens.ReaderScreen

class ReaderRoute(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(e: NavBackStackEntry) {
        val bookId = e.arguments?.getInt("bookId") ?: 0
        // Defaults to 1 only when there is no arguments bundle; a bundle lacking "idx" yields 0
        // from getInt.
        val idx = e.arguments?.getInt("idx") ?: 1
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onLogin = remember(nav) { { nav.navigate("login") } }
        val onOpenInShop = remember(nav) { { b: Int -> nav.navigate("buy/$b") } }
        ReaderScreen(
            bookId = bookId,
            startIdx = idx,
            onBack = onBack,
            onLogin = onLogin,
            onBuy = onOpenInShop,
        )
    }
}
