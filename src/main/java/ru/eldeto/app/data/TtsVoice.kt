package ru.eldeto.app.data

/**
 * No serializer or defaults: each voice needs id, name and female supplied.
 */
data class TtsVoice(val id: Int, val name: String, val female: Boolean)
