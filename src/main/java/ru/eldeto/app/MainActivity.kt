package ru.eldeto.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import ru.eldeto.app.core.Prefs
import ru.eldeto.app.ui.nav.AppRoot
import ru.eldeto.app.ui.theme.EldeToTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyFullscreen()
        setContent { EldeToTheme { AppRoot() } }
    }

    /** Hides the system bars when the fullscreen setting is on (a swipe shows them for a while), else shows them. */
    fun applyFullscreen() {
        val bars = WindowCompat.getInsetsController(window, window.decorView)
        if (Prefs.fullscreen.value) {
            bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            bars.hide(WindowInsetsCompat.Type.systemBars())
        } else bars.show(WindowInsetsCompat.Type.systemBars())
    }
}
