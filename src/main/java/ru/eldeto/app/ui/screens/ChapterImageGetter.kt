/*
 * Supplies pictures for Html rendering into a TextView. Each source becomes a full URL. A cached
 * drawable is returned at once, scaled to fit. Otherwise a 1-pixel-high placeholder is returned
 * and the bitmap is fetched and decoded on IO. Back on Main, the result is stored in the shared
 * cache and the TextView is re-rendered from the html kept under TAG_HTML, so the next lookup hits
 * the cache; callers must set that tag before rendering.
 */
package ru.eldeto.app.ui.screens

import android.text.Html
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.eldeto.app.R
import ru.eldeto.app.data.Net

/** View-tag key under which a TextView keeps its html, so the getter can render it again once an image arrives. */
internal val TAG_HTML = R.id.tag_html

/** Грузит изображения глав из html поста (абсолютные/протокол-относительные/относительные src). */
internal class ChapterImageGetter(private val tv: TextView) : Html.ImageGetter {
    companion object {
        // общий кэш загруженных изображений по url
        private val images = java.util.concurrent.ConcurrentHashMap<String, android.graphics.drawable.Drawable>()
    }
    override fun getDrawable(source: String?): android.graphics.drawable.Drawable {
        val d = android.graphics.drawable.BitmapDrawable(tv.resources, null as android.graphics.Bitmap?)
        if (source.isNullOrBlank()) return d
        val url = when {
            source.startsWith("http") -> source
            source.startsWith("//") -> "https:$source"
            else -> Net.base + source.removePrefix("/")
        }
        // Falls back to 1000 while the view has no width from layout yet.
        val maxW = if (tv.width > 0) tv.width else 1000
        images[url]?.let { cached ->
            val w = minOf(cached.intrinsicWidth, maxW)
            // Keeps aspect ratio and never upscales: 2000x1000 with maxW 1000 gives 1000x500.
            val h = if (cached.intrinsicWidth > 0) (cached.intrinsicHeight.toFloat() * w / cached.intrinsicWidth).toInt() else cached.intrinsicHeight
            cached.setBounds(0, 0, w, h); return cached
        }
        CoroutineScope(Dispatchers.IO).launch {
            // Any network or decode failure, or a null body, ends the job quietly and leaves the
            // placeholder.
            val bmp = runCatching {
                Net.client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { r ->
                    r.body?.byteStream()?.use { android.graphics.BitmapFactory.decodeStream(it) }
                }
            }.getOrNull() ?: return@launch
            val w = minOf(bmp.width, maxW)
            val h = if (bmp.width > 0) (bmp.height.toFloat() * w / bmp.width).toInt() else bmp.height
            withContext(Dispatchers.Main) {
                val drawable = android.graphics.drawable.BitmapDrawable(tv.resources, bmp)
                drawable.setBounds(0, 0, w, h)
                // The new getter created for the re-render finds this entry instead of fetching
                // again.
                images[url] = drawable
                // перерисовываем текст, чтобы подхватить изображение из кэша
                val h2 = tv.getTag(TAG_HTML) as? String ?: return@withContext
                tv.text = androidx.core.text.HtmlCompat.fromHtml(h2, androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT, ChapterImageGetter(tv), null)
            }
        }
        // заглушка высотой 1, пока изображение грузится
        d.setBounds(0, 0, maxW, 1)
        return d
    }
}
