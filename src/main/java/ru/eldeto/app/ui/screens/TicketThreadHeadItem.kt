package ru.eldeto.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/* ───────────────── шапка тикета ───────────────── */

internal fun TicketThreadHeadItem(
    d: TicketOneResp,
    onOpenWeb: (String, String) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    TicketHeadCard(
        d,
        onOpenWeb,
    )
}
