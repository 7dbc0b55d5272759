/*
 * Reads the picked uri's bytes on the IO dispatcher. If bytes arrive, it stores them and names the
 * image ticket_<current millis>.<ext>. If reading yields null, it clears imgUri so the selection
 * is dropped, and puts a message into err for the screen to show.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun onTicketImagePicked(
    ctx: Context,
    uri: Uri,
    imgBytes: MutableState<ByteArray?>,
    imgName: MutableState<String?>,
    imgUri: MutableState<Uri?>,
    err: MutableState<String?>,
) {
    val bytes = withContext(Dispatchers.IO) { readPickedBytes(ctx, uri) }
    if (bytes != null) {
        imgBytes.value = bytes
        // MIME subtype as extension; "jpeg" or an unknown type becomes "jpg"
        val ext = ctx.contentResolver.getType(uri)?.substringAfter('/')?.takeIf { it != "jpeg" } ?: "jpg"
        imgName.value = "ticket_${System.currentTimeMillis()}.$ext"
    } else {
        imgUri.value = null
        err.value = "Не удалось прочитать картинку"
    }
}
