/*
 * Renders one mentor as a card: name, description text and a wrapping row of link chips built from
 * the mentor's links. A chip click only reports the link URL and a combined page title to onOpen,
 * and the card keeps no state.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * FlowRow is an experimental layout API, hence the opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MentorCard(m: Mentor, onOpen: (url: String, title: String) -> Unit) {
    Card(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHighest
        ),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(m.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(m.about, style = MaterialTheme.typography.bodyMedium)
            // Makes one chip per link in list order, and an empty list leaves the row blank. For
            // mentor name "Anna" and link label "Site", onOpen gets the title "Anna · Site".
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // заголовок открываемой страницы: «имя · подпись ссылки»
                m.links.forEach { link -> MentorLinkChip(link) { onOpen(link.url, "${m.name} · ${link.label}") } }
            }
        }
    }
}
