package ru.eldeto.app.ui.screens

import kotlinx.serialization.Serializable

/** Ответ о статусе значка. Все поля дефолтные: поля, которых нет в ответе,
 *  получают значения по умолчанию (книга = 0, can_issue = false). */
@Serializable
internal data class MarkStatusResp(
    val ok: Boolean = false,
    val e: String = "",
    val msg: String = "",
    val has: Boolean = false,
    val mark_no: String = "",
    val issued: String = "",
    val books: Int = 0,
    val can_issue: Boolean = false,
)
