/*
 * Connects WebView file-chooser requests to the system content picker and sends the activity
 * result back to the waiting callback. launch saves the callback in pending and starts the chooser
 * with request code REQ. The hosting activity must forward its onActivityResult data to onResult,
 * which clears pending before it delivers URIs or null. Only one callback is held at a time.
 */
package ru.eldeto.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback

/**
 * Мост выбора файлов для WebView-экранов.
 * Здесь один активный результат за раз.
 */
object WebFileBridge {
    /**
     * onResult does not check this code, so the caller must match it before forwarding a result.
     */
    const val REQ = 61742
    private var pending: ValueCallback<Array<Uri>>? = null

    /** Открывает системный выбор файлов. true — диалог поднят. */
    fun launch(ctx: Context, cb: ValueCallback<Array<Uri>>?): Boolean {
        val act = ctx as? Activity ?: run {
            cb?.onReceiveValue(null)
            return false
        }
        // незавершённый предыдущий запрос закрываем пустым результатом
        pending?.onReceiveValue(null)
        pending = cb
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        return try {
            act.startActivityForResult(
                Intent.createChooser(intent, "Выберите фото или видео"),
                REQ,
            )
            true
        } catch (e: Exception) {
            pending = null
            cb?.onReceiveValue(null)
            false
        }
    }

    /** Результат из onActivityResult. */
    fun onResult(resultCode: Int, data: Intent?) {
        // pending is taken and cleared first, so a second result with no new launch is ignored.
        val cb = pending ?: return
        pending = null
        if (resultCode != Activity.RESULT_OK || data == null) {
            cb.onReceiveValue(null)
            return
        }
        val uris = ArrayList<Uri>()
        // Several picks arrive in clipData. A single pick comes only in data, which is read only
        // when clipData is null.
        data.clipData?.let { cd -> for (i in 0 until cd.itemCount) uris.add(cd.getItemAt(i).uri) }
            ?: data.data?.let(uris::add)
        // An empty selection is reported as null, not as an empty array.
        cb.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
    }
}
