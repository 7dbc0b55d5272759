package ru.eldeto.app.data

import kotlinx.serialization.Serializable

// ── Geo recommendations ───────────────────────────────────────────────────────

@Serializable
data class GeoRecommendResp(
    val ok: Boolean = false,
    val city: String = "",
    val authors: List<GeoAuthor> = emptyList()
)
