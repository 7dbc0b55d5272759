package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class KursHomework(
    val status: String = "",
    val score: Int     = 0,
    val passed: Int    = 0,
    val review: String   = "",
    val answer: String   = "",
    val tries: Int      = 0,
    val tries_left: Int = 0,
    val reviewed: String = "",
)
