package ru.eldeto.app.ui.screens

/**
 * A titled section of the side menu holding its items.
 */
internal data class MenuGroup(
    val title: String,
    val items: List<MenuItem>,
)
