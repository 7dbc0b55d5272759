/*
 * Reads every byte behind uri, giving null if no stream opens or anything throws.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.net.Uri

internal fun readPickedBytes(context: Context, uri: Uri): ByteArray? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}.getOrNull()
