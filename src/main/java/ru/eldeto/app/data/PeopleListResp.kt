package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/** ── Люди — постраничный каталог с разбивкой по городам ── */
@Serializable
data class PeopleListResp(
    val ok: Boolean = false,
    val total: Int = 0,
    val page: Int = 1,
    val per: Int = 48,
    val has_more: Int = 0,
    val cities: List<CityCount> = emptyList(),
    val people: List<PersonItem> = emptyList(),
    val did: String = "",
)
