/*
 * Reads all bytes behind a content Uri, or returns null when opening or reading fails.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.net.Uri

internal fun readTrailerBytes(context: Context, uri: Uri): ByteArray? =
    runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
