/*
 * Serializable response whose fields all have defaults, so missing keys decode without error.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResp(
    val ok: Boolean = false,
    val user: Author = Author(),
    val balance: Balance = Balance(),
    val stats: MeStats = MeStats()
)
