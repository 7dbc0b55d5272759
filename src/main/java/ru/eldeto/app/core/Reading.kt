/*
 * Keeps reading progress and bookmarks in private SharedPreferences, each stored as one JSON
 * string. Every read decodes the whole stored value, and every write re-encodes and replaces it.
 * Failed reads fall back to null or an empty list, and failed writes are caught and dropped.
 */
package ru.eldeto.app.core

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * Закладки и «последнее прочитанное» — без сервера, в SharedPreferences
 * (JSON).
 */
object Reading {
    private const val PREF = "la_reading"
    private const val K_BM = "bookmarks"
    private const val K_LAST = "last_read"
    private val json = Json { ignoreUnknownKeys = true }

    private fun p(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    // ── Прогресс (последнее прочитанное) ──
    fun saveProgress(ctx: Context, lr: LastRead) {
        runCatching {
            // The stored timestamp is always replaced with the current time, so any ts the caller
            // passes is discarded.
            p(ctx).edit().putString(K_LAST, json.encodeToString(LastRead.serializer(),
                lr.copy(ts = System.currentTimeMillis()))).apply()
        }
    }
    /**
     * Returns null both when nothing is stored and when the stored JSON fails to decode.
     */
    fun lastRead(ctx: Context): LastRead? = runCatching {
        p(ctx).getString(K_LAST, null)?.let { json.decodeFromString<LastRead>(it) }
    }.getOrNull()
    fun clearLast(ctx: Context) { p(ctx).edit().remove(K_LAST).apply() }

    // ── Закладки ──
    fun bookmarks(ctx: Context): List<Bookmark> = runCatching {
        // A missing key and undecodable JSON both give an empty list.
        p(ctx).getString(K_BM, null)?.let { json.decodeFromString<List<Bookmark>>(it) } ?: emptyList()
    }.getOrDefault(emptyList())

    fun isBookmarked(ctx: Context, bookId: Int, idx: Int): Boolean =
        bookmarks(ctx).any { it.bookId == bookId && it.idx == idx }

    /** Переключить закладку на абзаце. Возвращает новое состояние (true = стоит). */
    fun toggleBookmark(ctx: Context, bm: Bookmark): Boolean {
        val list = bookmarks(ctx).toMutableList()
        // A bookmark matches on bookId and idx alone, so toggling the same paragraph removes it
        // even if its other fields differ.
        val ex = list.indexOfFirst { it.bookId == bm.bookId && it.idx == bm.idx }
        // New bookmarks go to the front, so the list is newest first. With 200 already stored,
        // adding one drops the oldest through take(200).
        val added = if (ex >= 0) { list.removeAt(ex); false }
                    else { list.add(0, bm.copy(ts = System.currentTimeMillis())); true }
        runCatching {
            p(ctx).edit().putString(K_BM, json.encodeToString(
                kotlinx.serialization.builtins.ListSerializer(Bookmark.serializer()),
                list.take(200))).apply()   // держим разумный лимит
        }
        // Reports the in-memory change even if the write failed.
        return added
    }
}
