package ru.eldeto.app.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import ru.eldeto.app.ui.screens.HtmlText

/** Server HTML as styled text only (HtmlCompat: no scripts, no embedded content), as the reader shows chapters. */
@Composable
fun SafeHtml(html: String, fontSize: Float) =
    HtmlText(html, fontSize.toInt(), MaterialTheme.colorScheme.onSurfaceVariant)
