/*
 * The notifications reply holds a success flag, the unseen count and the items.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NotifResp(
    val ok: Boolean = false,
    val unseen: Int = 0,
    val items: List<NotifItem> = emptyList(),
)
