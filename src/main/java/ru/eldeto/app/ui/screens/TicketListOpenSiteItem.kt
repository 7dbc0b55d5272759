package ru.eldeto.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.eldeto.app.ui.theme.Accent

/* ───────────────── пункт «Открыть поддержку на сайте» ───────────────── */

internal fun TicketListOpenSiteItem(
    onOpenWeb: (String, String) -> Unit,
    site: String,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Открыть поддержку на сайте →",
        modifier = Modifier
          .padding(
             horizontal = 16.dp,
             vertical = 14.dp,
          )
          .clickable(
             onClick = { onOpenWeb(site, "Поддержка") },
          ),
        color = Accent,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Bold,
    )
}
