/*
 * Decoded reply holding an ok flag, optional plan and optional error.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode.
 */
@Serializable
data class KursPlanResp(
    val ok: Boolean = false,
    val plan: KursPlan? = null,
    val error: ApiErr? = null,
)
