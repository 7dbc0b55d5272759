/*
 * Draws a fixed card promoting courses and a video channel: a heading row, a one-line description
 * and two link chips. Neither chip opens anything itself; each click hands a URL and a page title
 * to the caller's onOpen, which decides how the page is shown.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Карточка обучения: ссылки на курсы и на видеоканал.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EduCard(onOpen: (url: String, title: String) -> Unit) {
    // Uses the same padding and container colour as MentorCard, so the two cards match when they
    // sit in one list.
    Card(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHighest
        ),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null content description marks the icon as decorative for accessibility
                // services.
                Icon(Icons.Filled.MenuBook, null)
                Text("Курсы и обучение", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            }
            Text(
                "Как профессионально писать и издавать книги.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // FlowRow moves the second chip onto a new line when the width cannot fit both, and it
            // needs the experimental opt-in above.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MentorLinkChip(
                    MentorLink("Перейти к курсам", "https://courses.example/", Icons.Filled.School, primary = true)
                ) {
                    // The URL is written both in MentorLink and in this call, so both copies must
                    // change together; the title given to onOpen differs from the chip label.
                    onOpen("https://courses.example/", "Курсы «Как быть писателем»")
                }
                MentorLinkChip(
                    MentorLink("Смотреть канал", "https://youtube.com/example-channel", Icons.Filled.PlayCircle)
                ) {
                    onOpen("https://youtube.com/example-channel", "Канал Ивана Петрова")
                }
            }
        }
    }
}
