package ru.eldeto.app.data

/**
 * No serializer: each voice needs id, name and female supplied; premium marks a paid voice.
 */
data class TtsVoice(val id: Int, val name: String, val female: Boolean, val premium: Boolean = false)
