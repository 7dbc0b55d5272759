package ru.eldeto.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** Пункт бокового меню: ключ, подпись, иконка. */
internal data class MenuItem(val key: String, val label: String, val icon: ImageVector)
