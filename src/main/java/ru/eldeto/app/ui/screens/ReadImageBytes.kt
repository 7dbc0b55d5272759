/*
 * Reads all bytes at a content Uri into memory, returning null when no stream opens or anything
 * throws.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.net.Uri

internal suspend fun readImageBytes(context: Context, uri: Uri): ByteArray? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}.getOrNull()
