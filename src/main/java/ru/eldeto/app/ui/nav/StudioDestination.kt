/*
 * Shows StudioScreen and turns a chosen room id into navigation to that room's route.
 */
package ru.eldeto.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.eldeto.app.ui.screens.StudioScreen

class StudioDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Example: id 7 navigates to room/7.
        StudioScreen { id -> nav.navigate("room/$id") }
    }
}
