/*
 * Describes one labeled link with a URL and a Compose vector icon.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * primary is false unless the caller passes it.
 */
internal data class MentorLink(val label: String, val url: String, val icon: ImageVector, val primary: Boolean = false)
