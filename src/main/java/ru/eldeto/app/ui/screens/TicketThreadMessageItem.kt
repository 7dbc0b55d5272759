package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/* ───────────────── сообщение переписки по индексу ───────────────── */

internal fun TicketThreadMessageItem(
    d: TicketOneResp,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    TicketBubble(
        d.messages[index],
    )
}
