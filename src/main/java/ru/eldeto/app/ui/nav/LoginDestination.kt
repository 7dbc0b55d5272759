/*
 * Login route holder: it shows LoginScreen, pops back on back and opens registration in the web
 * route.
 */
package ru.eldeto.app.ui.nav

import android.net.Uri
import ru.eldeto.app.data.Net

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.eldeto.app.ui.screens.LoginScreen

class LoginDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Both query values are Uri-encoded, so the register URL's own ? and = stay inside u.
        LoginScreen(onBack = { nav.popBackStack() }, onRegister = {
            nav.navigate("web?u=${Uri.encode("${Net.base}index.php?link1=register")}&t=${Uri.encode("Регистрация")}")
        })
    }
}
