/*
 * Holds a chat list response: a success flag and chat summaries.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to false and an empty list.
 */
@Serializable data class ChatsResp(val ok: Boolean = false, val chats: List<ChatSummary> = emptyList())
