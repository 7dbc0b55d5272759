/*
 * Groups background, foreground and soft colours into one value type.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.ui.graphics.Color

data class Palette(val bg: Color, val fg: Color, val soft: Color)
