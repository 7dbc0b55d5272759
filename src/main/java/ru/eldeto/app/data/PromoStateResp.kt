/*
 * Holds the promotion state decoded from a server JSON response, including amounts, prices, slot
 * counts, the current placement, links, queue, history, the last rejection and book references.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization uses it for any key missing from the
 * JSON. For example, decoding {} gives ok false, every count 0, and can_place 1.
 */
@Serializable
data class PromoStateResp(
    val ok: Boolean = false,
    val balance_kop: Int = 0,
    val bonus_kop: Int = 0,
    val prices: List<PromoPrice> = emptyList(),
    val slots_total: Int = 0,
    val slots_taken: Int = 0,
    val slots_free: Int = 0,
    val promo: PromoPlacement? = null,
    val links: List<RefLink> = emptyList(),
    val ym_counter: String = "",
    val queue: List<PromoQueueItem> = emptyList(),
    val history: List<PromoHistoryItem> = emptyList(),
    val last_rejected: PromoRejected? = null,
    val default_genre: String = "",
    val can_place: Int = 1,
    val block_reason: String = "",
    val books: List<PromoBookRef> = emptyList(),
)
