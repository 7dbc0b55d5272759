/*
 * Models a book's audio response; every field has a default, so missing keys decode to empty
 * values.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

// ─── Аудио ─────────────────────────────────────

@Serializable
data class BookAudioResp(
    val ok: Boolean = false,
    val any_audio: Int = 0,
    val mode: String = "chapters",   // "chapters" | "full"
    val duration: Int = 0,
    val book: AudioBookInfo = AudioBookInfo(),
    val chapters: List<AudioChapter> = emptyList()
) {
    /**
     * True only for exactly "full"; any other mode string counts as chapter mode.
     */
    val isFull get() = mode == "full"
}
