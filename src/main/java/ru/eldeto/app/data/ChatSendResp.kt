/*
 * Pairs an ok flag with a ChatMsg; absent keys decode to false and an all-default message.
 */
package ru.eldeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendResp(
    val ok: Boolean = false,
    val message: ChatMsg = ChatMsg(),
)
