package ru.eldeto.app.data

// Голоса TTS.
val TTS_VOICES = listOf(
    TtsVoice(2, "Ольга", female = true, premium = true),
    TtsVoice(0, "Анна", female = true, premium = true),
    TtsVoice(1, "Мария", female = true, premium = true),
    TtsVoice(3, "Дмитрий", female = false, premium = false),
    TtsVoice(4, "Сергей", female = false, premium = false)
)
