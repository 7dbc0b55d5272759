package ru.eldeto.app.data

// Голоса TTS.
val TTS_VOICES = listOf(
    TtsVoice(2, "Ольга", premium = true),
    TtsVoice(0, "Анна", premium = true),
    TtsVoice(1, "Мария", premium = true),
    TtsVoice(3, "Дмитрий", premium = false),
    TtsVoice(4, "Сергей", premium = false)
)
