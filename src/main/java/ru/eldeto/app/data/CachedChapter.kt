/*
 * One cached chapter's index, title and HTML, stored in CachedBook.chapters.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when fields are absent.
 */
@Serializable
data class CachedChapter(val idx: Int = 0, val title: String = "", val html: String = "")
