package ru.eldeto.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/** HTTP to the site: its root, one shared client and the JSON settings every reply is read with. */
object Net {
    /** The site root, ending in "/"; the system property eldeto.base points the app at another server. */
    val base: String get() = System.getProperty("eldeto.base") ?: "https://books.example/"

    /** Models give every field a default, so unknown keys are skipped and nulls take the default. */
    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun getString(url: String): String = call(Request.Builder().url(url).build())

    suspend fun postForm(url: String, form: Map<String, String>): String {
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        return call(Request.Builder().url(url).post(body).build())
    }

    /** A reply other than 2xx throws, so callers see it as a failure. */
    private suspend fun call(req: Request): String = withContext(Dispatchers.IO) {
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            r.body?.string().orEmpty()
        }
    }
}
