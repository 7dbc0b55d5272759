package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * Кампания сбора средств на книгу; суммы хранятся в копейках.
 */
@Serializable
data class Campaign(
    val id: Int = 0,
    val book_id: Int = 0,
    val book_title: String = "",
    val book_slug: String = "",
    val cover: String = "",
    val author_id: Int = 0,
    val author_name: String = "",
    val goal_kop: Long = 0,
    val pledged_kop: Long = 0,
    val backers: Int = 0,
    val deadline_ts: Long = 0,
    val status: String = "",
    val my_pledge_kop: Long = 0,
    val percent: Double = 0.0,
    val description: String = "",
    val quote_kop: Long = 0,
    val royalty_pct: Double = 0.0,
    @Serializable(with = LooseBool::class)
    val can_pledge: Boolean = false,
    @Serializable(with = LooseBool::class)
    val is_mine: Boolean = false,
)
