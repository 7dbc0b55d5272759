/*
 * Two overloads handle a picked image. The non-suspending one ignores a null uri, stores the uri
 * in imgUri at once and launches onTicketImagePicked in the given scope. The suspending one reads
 * the bytes on the IO dispatcher and, on success, fills imgBytes and a timestamped imgName; on
 * failure it clears imgUri and shows a short toast.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun handlePickedImage(scope: CoroutineScope, imgBytes: MutableState<ByteArray?>, context: Context, imgName: MutableState<String?>, imgUri: MutableState<Uri?>, err: MutableState<String?>, uri: Uri?) {
    if (uri == null) return
    imgUri.value = uri
    scope.launch {
        onTicketImagePicked(context, uri, imgBytes, imgName, imgUri, err)
    }
}

internal suspend fun handlePickedImage(
    ctx: Context,
    uri: Uri,
    imgBytes: MutableState<ByteArray?>,
    imgName: MutableState<String?>,
    imgUri: MutableState<Uri?>,
) {
    val bytes = withContext(Dispatchers.IO) { readImageBytes(ctx, uri) }
    if (bytes != null) {
        imgBytes.value = bytes
        val mime = ctx.contentResolver.getType(uri)
        // File extension from the MIME subtype; "jpeg" is stored as "jpg"
        val ext = mime?.substringAfter('/')?.let { if (it == "jpeg") "jpg" else it } ?: "jpg"
        // For example, a type of "image/png" at millis 123 gives "ticket_123.png", and a null type
        // gives ".jpg".
        imgName.value = "ticket_${System.currentTimeMillis()}.$ext"
    } else {
        imgUri.value = null
        Toast.makeText(ctx, "Не удалось прочитать картинку", Toast.LENGTH_SHORT).show()
    }
}
