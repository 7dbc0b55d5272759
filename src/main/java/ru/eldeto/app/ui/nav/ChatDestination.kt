/*
 * Shows ChatScreen as a navigation destination whose one callback sends the user to the login
 * route.
 */
package ru.eldeto.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.eldeto.app.ui.screens.ChatScreen

class ChatDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Navigate pushes login on top, so chat stays on the back stack.
        ChatScreen { nav.navigate("login") }
    }
}
