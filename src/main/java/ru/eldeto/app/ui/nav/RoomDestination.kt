/*
 * Shows RoomScreen for the route's room id and maps each of its callbacks to a navigation route.
 */
package ru.eldeto.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.eldeto.app.ui.screens.RoomScreen

class RoomDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val id = entry.arguments?.getInt("id") ?: 0
        // The web route encodes url and title, so characters such as & or ? stay inside their
        // query values.
        RoomScreen(id, { nav.navigate("author/$it") }, { nav.navigate("login") }, { u, t -> nav.navigate("web?u=${android.net.Uri.encode(u)}&t=${android.net.Uri.encode(t)}") }) { nav.popBackStack() }
    }
}
