package ru.eldeto.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun handlePickedImage(scope: CoroutineScope, imgBytes: MutableState<ByteArray?>, context: Context, imgName: MutableState<String?>, imgUri: MutableState<Uri?>, err: MutableState<String?>, uri: Uri?): Unit {
    if (uri == null) return Unit
    // The preview Uri is set before the bytes load; onTicketImagePicked clears it again if reading
    // fails.
    imgUri.value = uri
    scope.launch {
        onTicketImagePicked(context, uri, imgBytes, imgName, imgUri, err)
    }
}
