/*
 * Decoded reply with usage counts, site names, disclaimer texts and an optional error; each field
 * has a default.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Absent keys take these defaults, so limit reads 2 while used24 and left read 0.
 */
@Serializable
data class ImportStateResp(
    val ok: Boolean = false,
    val used24: Int = 0,
    val limit: Int = 2,
    val left: Int = 0,
    val sites: List<String> = emptyList(),
    val disclaimer_title: String = "",
    val disclaimer: String = "",
    val agree_label: String = "",
    val note: String = "",
    val error: ApiErr? = null,
)
