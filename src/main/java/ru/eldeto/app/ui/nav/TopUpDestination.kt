/*
 * Renders the site's top-up page popolnenie.php inside WebScreen; back pops this destination.
 */
package ru.eldeto.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import ru.eldeto.app.data.Net
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.eldeto.app.ui.screens.WebScreen

class TopUpDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Net.base is joined to the page name with no separator, the same way as the account and
        // payment pages.
        WebScreen("${Net.base}popolnenie.php", "Пополнить счёт") { nav.popBackStack() }
    }
}
