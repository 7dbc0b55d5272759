/*
 * Opens the site's payment web form for one book, taking the book id from the route arguments.
 */
package ru.eldeto.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import ru.eldeto.app.data.Net
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.eldeto.app.ui.screens.WebScreen

class PaymentDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // If arguments are null or lack id, id is 0 and the URL ends in book=0.
        val id = entry.arguments?.getInt("id") ?: 0
        // Оплата веб‑формой сайта
        val url = "${Net.base}oplata.php?book=$id"
        WebScreen(url, "Покупка книги") { nav.popBackStack() }
    }
}
