package ru.eldeto.app.data

import kotlinx.serialization.Serializable

// ══════════════════════════════════════════════════════════════════
//  Курс-карточка
// ══════════════════════════════════════════════════════════════════
@Serializable
data class KursCard(
    val id: Int = 0,
    val title: String = "",
    val summary: String = "",
    val descr: String = "",
    val cover: String = "",
    val level: String = "",
    val level_label: String = "",
    val price_kop: Int = 0,
    val price: String = "",
    val free: Int = 0,
    val lessons_count: Int = 0,
    val lessons_done: Int = 0,
    val progress: Int = 0,
    val students: Int = 0,
    val cert_on: Int = 0,
    val status: Int = 0,
    val url: String = "",
    val teacher: KursTeacher? = null,
    val enrolled: Int = 0,
    val paid: Int = 0,
    val finished: Int = 0,
    val in_progress: Int = 0,
    val last_lesson_id: Int = 0
)
