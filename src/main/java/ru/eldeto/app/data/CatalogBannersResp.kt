/*
 * Holds a decoded response with an ok flag and news and wpromo lists; any absent key falls back to
 * false or an empty list.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CatalogBannersResp(
    val ok: Boolean = false,
    val news: List<NewsItem> = emptyList(),
    val wpromo: List<WPromoItem> = emptyList()
)
