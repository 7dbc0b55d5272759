package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** Страница списка подписчиков профиля. */
@Serializable
data class FollowersResp(
    val ok: Boolean = false,
    val kind: String = "followers",
    val user_id: Int = 0,
    val total: Int = 0,               // общая численность списка
    val is_mine: Int = 0,             // 1 = список своего профиля
    val page: Int = 1,
    val has_more: Boolean = false,
    val people: List<FollowPerson> = emptyList(),
)
