/*
 * Holds the editable settings of one book as a single serializable value, with text fields,
 * numeric ids, prices, several Int flags and the strings that say who may see, download or
 * comment. Every property has a default, so an empty form can be built with no arguments.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Serialized keys are the property names exactly as written, snake_case included, since no
 * property renames them. Because every property has a default, decoding accepts input with missing
 * keys and fills each one from its default: an input without see_who yields "all", and one without
 * free_chapters yields 1.
 */
@Serializable
data class MyBookForm(
    val id: Int = 0,
    val title: String = "",
    val slug: String = "",
    val cover: String = "",
    val cover_thumb: String = "",
    val annotation: String = "",
    val genre_id: Int = 0,
    val genre2: Int = 0,
    val status: Int = 0,
    val price: Double = 0.0,
    val old_price: Double = 0.0,
    val completed: Int = 0,
    val free_chapters: Int = 1,
    val adult: Int = 0,
    val age_label: Int = 0,
    val tags: String = "",
    val exclusive: Int = 0,
    val preview_only: Int = 0,
    val dl_enabled: Int = 0,
    val ai_edit_percent: Int = 0,
    val copy_protect: Int = 1,
    val tts: Int = 1,
    val tts_auto: Int = 0,
    val radio_ok: Int = 1,
    val red_line: Int = 1,              // Красная строка в начале абзаца
    val no_reviews: Int = 0,            // Запретить рецензии
    val see_who: String = "all",        // Кому доступна книга
    val download_who: String = "all",   // Кому разрешено скачивание
    val comment_who: String = "all",    // Кому разрешено комментировать
    val genre3: Int = 0,                // Третий жанр
    val form: String = "",              // Форма произведения
    val cycle: String = "",
    val author_notes: String = "",      // Примечания
    val bonus_pct: Int = 0,
    val buy_message: String = "",
    val buy_msg_on: Int = 0,
    val content_labels: String = "",    // Метки
    val trailer: String = "",           // Трейлер
    val cover_filter: String = "",      // Фильтр обложки
)
