/*
 * Sets up the app's Material 3 look: a fixed color palette, a light and a dark color scheme built
 * from it, and a composable wrapper that applies one of those schemes to its content. The scheme
 * is picked by a flag that defaults to the system dark-mode setting, and text styles are the stock
 * Material 3 ones.
 */
package ru.eldeto.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These colors are public, top-level values. The light scheme uses several of them, while the dark
 * scheme takes only Accent and sets its other colors directly.
 */
val Brand = Color(0xFFC64D53)
val BrandDark = Color(0xFFA52729)
val Accent = Color(0xFFE0894D)
val AppBg = Color(0xFFF3F4F8)
val CardBg = Color(0xFFFFFFFF)
val TextMain = Color(0xFF1A1320)
val TextSoft = Color(0xFF6B6470)
val Muted = Color(0xFF9A93A0)
val Gold = Color(0xFFE9A85C)

private val LightColors = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    secondary = Accent,
    onSecondary = Color.White,
    background = AppBg,
    onBackground = TextMain,
    surface = CardBg,
    onSurface = TextMain,
    surfaceVariant = Color(0xFFF1ECEF),
    onSurfaceVariant = TextSoft,
    outline = Color(0xFFE4DEE3)
)

/**
 * Slots not set here, such as onSecondary, keep the Material 3 dark defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFE08A8F),
    onPrimary = Color(0xFF2A1015),
    secondary = Accent,
    background = Color(0xFF141017),
    onBackground = Color(0xFFEDE7EC),
    surface = Color(0xFF1D1822),
    onSurface = Color(0xFFEDE7EC),
    surfaceVariant = Color(0xFF2A2430),
    onSurfaceVariant = Color(0xFFBDB4C2),
    outline = Color(0xFF3A3340)
)

/**
 * Passing dark explicitly overrides the system setting, so callers can force either scheme.
 */
@Composable
fun EldeToTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        typography = Typography(),
        content = content
    )
}

