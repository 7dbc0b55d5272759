package ru.eldeto.app.ui.screens

import ru.eldeto.app.data.ChatMsg

/** Упорядочивает сообщения по возрастанию id. */
class ChatMsgIdComparator : Comparator<ChatMsg> {
    /**
     * Equal ids compare as 0; there is no tiebreak.
     */
    override fun compare(a: ChatMsg, b: ChatMsg): Int = compareValues(a.id, b.id)
}
