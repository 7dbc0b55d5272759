/*
 * Chat messages reply; any key absent from the input decodes to false, zero or an empty list.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable data class ChatMessagesResp(
    val ok: Boolean = false,
    val with: Int = 0,
    val messages: List<ChatMsg> = emptyList(),
)
