package ru.eldeto.app.audio

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Request
import ru.eldeto.app.data.Net
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/** Chapter audio saved as files under cacheDir/audio, one per URL, so a chapter heard once plays without the network. */
object AudioCache {
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val loading = ConcurrentHashMap.newKeySet<String>()

    private fun dir(ctx: Context) = File(ctx.cacheDir, "audio").apply { mkdirs() }

    private fun fileFor(ctx: Context, url: String) = File(dir(ctx),
        MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) })

    /** Complete files only; a download in progress is a ".part" file. */
    private fun files(ctx: Context) = dir(ctx).listFiles { f -> !f.name.endsWith(".part") }.orEmpty()

    /** The saved file's path, or else the URL itself while the file is fetched in the background. */
    fun sourceFor(ctx: Context, url: String): String {
        val f = fileFor(ctx, url)
        if (f.exists()) return f.absolutePath
        prefetchBatch(ctx, listOf(url))
        return url
    }

    /** Fetches the URLs not yet saved, in the background; a failed one is simply left out. */
    fun prefetchBatch(ctx: Context, urls: List<String>) {
        urls.forEach { url -> io.launch { runCatching { download(ctx, url) } } }
    }

    private fun download(ctx: Context, url: String) {
        val f = fileFor(ctx, url)
        if (f.exists() || !loading.add(url)) return
        try {
            val part = File(f.path + ".part")
            Net.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                part.outputStream().use { out -> r.body!!.byteStream().copyTo(out) }
            }
            part.renameTo(f)
        } finally {
            loading.remove(url)
        }
    }

    fun sizeBytes(ctx: Context): Long = files(ctx).sumOf { it.length() }

    fun countFiles(ctx: Context): Int = files(ctx).size

    fun clear(ctx: Context) {
        files(ctx).forEach { it.delete() }
    }
}
