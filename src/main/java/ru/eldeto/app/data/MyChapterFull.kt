/*
 * Serializable record of one chapter; every field has a default, so missing keys still decode.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyChapterFull(
    val id: Int = 0,
    val book_id: Int = 0,
    val idx: Int = 0,
    val title: String = "",
    val text: String = "",
    val status: Int = 0,
    val publish_at: String = ""
)
