/*
 * Persists each CachedBook as a JSON file named by its book id inside an offline folder of the
 * app's files directory. save writes one book, load and loadChapter read it back, and list decodes
 * all stored books newest savedAt first. Read failures yield null or skip the file instead of
 * throwing.
 */
package ru.eldeto.app.data

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

object OfflineCache {
    /**
     * Ignoring unknown keys lets files written with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun dir(ctx: Context) = File(ctx.filesDir, "offline").apply { mkdirs() }

    private fun file(ctx: Context, bookId: Int) = File(dir(ctx), "book_$bookId.json")

    /**
     * Checks existence only: a failed save leaves no file behind.
     */
    fun isCached(ctx: Context, bookId: Int): Boolean = file(ctx, bookId).exists()

    /** False when the write failed; the partial file is then deleted. */
    fun save(ctx: Context, book: CachedBook): Boolean =
        runCatching {
            file(ctx, book.bookId).writeText(json.encodeToString(CachedBook.serializer(), book))
        }.onFailure { file(ctx, book.bookId).delete() }.isSuccess

    fun load(ctx: Context, bookId: Int): CachedBook? = runCatching {
        json.decodeFromString(CachedBook.serializer(), file(ctx, bookId).readText())
    }.getOrNull()

    fun loadChapter(ctx: Context, bookId: Int, idx: Int): CachedChapter? =
        load(ctx, bookId)?.chapters?.firstOrNull { it.idx == idx }

    fun list(ctx: Context): List<CachedBook> =
        dir(ctx).listFiles()?.mapNotNull {
            // An unreadable or malformed file is dropped from the list rather than failing the
            // whole call.
            runCatching { json.decodeFromString(CachedBook.serializer(), it.readText()) }.getOrNull()
        }?.sortedByDescending { it.savedAt } ?: emptyList()

    fun delete(ctx: Context, bookId: Int) {
        runCatching { file(ctx, bookId).delete() }
    }
}
