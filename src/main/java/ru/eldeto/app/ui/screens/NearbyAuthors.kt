/*
 * Shows a horizontal shelf of authors from the user's city, and draws nothing until the server
 * returns at least one author. NearbyAuthorsShelf runs a single effect that checks location
 * permission and resolves a place string. It keeps the part before the first comma, requests
 * recommendations from BookApi, and fills two remembered state values. The recomposition that
 * follows draws the header and a LazyRow of AuthorChip items. A missing permission, an empty city
 * or a failed request leaves the list empty, so the shelf stays hidden.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.Geo
import ru.eldeto.app.data.GeoAuthor
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * Полка авторов рядом. Определяет город по геолокации и показывает авторов
 * этого города; «все →» открывает полный список. Город отправляется на сервер,
 * только если пользователь вошёл.
 */
@Composable
fun NearbyAuthorsShelf(onOpenAuthor: (Int) -> Unit, onSeeAll: (String) -> Unit) {
    val ctx = LocalContext.current
    // Both values are remembered, so they survive recomposition but are reset if the shelf leaves
    // composition and comes back.
    var authors by remember { mutableStateOf<List<GeoAuthor>>(emptyList()) }
    var city by remember { mutableStateOf("") }

    // Keyed on Unit, so the lookup runs once each time the shelf enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (!Geo.hasPermission(ctx)) return@LaunchedEffect
        val full = Geo.resolveCity(ctx) ?: return@LaunchedEffect
        // For a place string like "Kazan, Tatarstan" this yields "Kazan". A string that starts
        // with a comma yields an empty name, and the check below stops the effect.
        val c = full.substringBefore(",").trim()
        if (c.isEmpty()) return@LaunchedEffect
        // Any throwable from the request ends the effect silently, leaving authors empty and the
        // shelf hidden.
        val res = try { BookApi.geoRecommend(c) } catch (_: Throwable) { return@LaunchedEffect }
        // The server's city name is preferred for display, with a blank one falling back to the
        // local name. geoSet below still sends the local name c.
        city = if (res.city.isNotBlank()) res.city else c
        // This assignment triggers the recomposition that makes the shelf visible. An empty list
        // from the server keeps it hidden.
        authors = res.authors
        // Город сохраняется на сервере только для вошедшего пользователя.
        try { if (Session.loggedIn) BookApi.geoSet(c) } catch (_: Throwable) {}
    }

    // Returning early emits no UI, which also covers the time before the effect has finished.
    if (authors.isEmpty()) return
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
        ) {
            // Заголовок «Авторы рядом · Город».
            Text(
                "Авторы рядом · $city",
                modifier = Modifier.weight(1f, fill = false),
                fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Passes the displayed city, which may be the server's spelling rather than the
            // locally resolved one.
            Text(
                "все →", modifier = Modifier.clickable { onSeeAll(city) }.padding(start = 8.dp),
                fontSize = 13.sp, fontWeight = FontWeight.Bold, color = brand,
            )
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Items have no key, so their identity follows list position. A tap reports only the
            // author's id.
            items(authors) { a -> AuthorChip(a) { onOpenAuthor(a.id) } }
        }
    }
}

@Composable
private fun AuthorChip(a: GeoAuthor, onClick: () -> Unit) {
    // The fixed 84 dp width forces long names to wrap, and they are capped at two lines below.
    Column(
        modifier = Modifier.width(84.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            Box(
                modifier = Modifier.size(72.dp).clip(CircleShape).background(brand.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                // With no avatar URL the circle shows the name's first letter in upper case. An
                // empty name leaves the circle blank.
                if (a.avatar.isNotEmpty()) {
                    AsyncImage(model = a.avatar, contentDescription = a.name,
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop)
                } else {
                    Text(a.name.take(1).uppercase(), fontSize = 26.sp, fontWeight = FontWeight.Bold, color = brand)
                }
            }
            // Only the value 1 counts as online; any other value is treated as offline. The badge
            // is a surface-coloured ring, produced by 2.5 dp of padding, around a green dot at the
            // avatar's bottom-right corner.
            if (a.online == 1) {
                Box(
                    Modifier.align(Alignment.BottomEnd).size(17.dp)
                        .clip(CircleShape).background(MaterialTheme.colorScheme.surface).padding(2.5.dp)
                        .clip(CircleShape).background(Color(0xFF2ECC71)),
                )
            }
        }
        Text(
            a.name, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurface,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp),
        )
        // An offline author with books = 12 shows "12 кн."; an online author shows the status text
        // instead of the count.
        Text(
            if (a.online == 1) "в сети" else "${a.books} кн.",
            fontSize = 11.sp, color = if (a.online == 1) Color(0xFF2E9E5B) else muted,
            modifier = Modifier.padding(top = 1.dp),
        )
    }
}
