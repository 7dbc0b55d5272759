/*
 * Builds the composable row for each narrated book in a lazy list: the returned lambda takes an
 * item index, looks up that book in items, and shows its cover next to its title and a one-line
 * subtitle. Tapping the row passes the book's slug to onOpenBook.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import ru.eldeto.app.ui.theme.muted

/**
 * The index must be within items; an index out of range throws when the row is composed.
 */
fun NarratorBookItem(items: List<NrBook>, onOpenBook: (String) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val b = items[index]
        Row(Modifier.fillMaxWidth().clickable { if (b.slug.isNotBlank()) onOpenBook(b.slug) }.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(model = b.cover, contentDescription = b.title, modifier = Modifier.size(46.dp, 68.dp).clip(RoundedCornerShape(7.dp)).background(Color(0xFFEDEDF2)), contentScale = ContentScale.Crop)
            Column(Modifier.padding(start = 12.dp).weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(b.title, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Joins the present parts with a dot, e.g. author "A", 5 chapters and 0 plays give
                // "A · 5 гл."; the chapter count always appears, while a blank author or zero
                // plays is dropped.
                val sub = listOfNotNull(b.author.takeIf { it.isNotBlank() }, "${b.audio_chapters} гл.", if (b.plays > 0) "слушали ${b.plays}" else null).joinToString(" · ")
                Text(sub, modifier = Modifier.padding(top = 2.dp), color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
}
