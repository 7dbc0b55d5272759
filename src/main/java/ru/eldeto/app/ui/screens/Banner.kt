/*
 * Holds a message text with an ok flag for a banner.
 */
package ru.eldeto.app.ui.screens

internal data class Banner(val text: String, val ok: Boolean)
