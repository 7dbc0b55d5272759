package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** Одна глава/эпизод аудио-издания. */
@Serializable
data class AudioChapter(
    val id: Int = 0,
    val order: Int = 0,
    val title: String = "",
    val chars: Int = 0,
    val state: String = "none",
    val mp3: String = "",
    val playable: Int = 0,
    val dur: Int = 0,
    val kind: String = "tts",
)
