/*
 * Loads the studio programme from BookApi and shows an error with retry, a spinner, an "no
 * meetings" line or a list of events. retry is a counter used only as the effect's key, so the
 * error view's button just increments it to fetch again. events stays null until the first
 * success, which is how the spinner state is told apart from an empty list. Each row shows a
 * cover, title, host, status badge and start date, and a tap passes the event's id to onOpen.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.StudioEvent
import ru.eldeto.app.ui.theme.muted

/** The studio tab: the programme of live meetings; an entry opens its room. */
@Composable
fun StudioScreen(onOpen: (Int) -> Unit) {
    var events by remember { mutableStateOf<List<StudioEvent>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    // Runs once on first composition and again on each new retry value, for example 0 → 1 after a
    // single retry tap.
    LaunchedEffect(retry) {
        // Clearing error first lets the when fall through to the spinner while the request runs,
        // because events is still null after a failed first load.
        error = null
        runCatching { BookApi.studioAfisha() }.onSuccess { events = it.events }.onFailure { error = it.friendlyError() }
    }
    Column(Modifier.fillMaxSize()) {
        BrandHeader("Студия")
        // error is checked first, so a failure replaces the spinner.
        when {
            error != null -> ErrorView(error!!) { retry++ }
            events == null -> CenterLoading()
            // An empty list is a loaded answer, unlike null, which means nothing has arrived yet.
            events!!.isEmpty() -> Text("Встреч пока нет", color = muted, modifier = Modifier.padding(24.dp))
            else -> LazyColumn {
                // Rows are keyed by event id, so each id must be unique within the list.
                items(events!!, key = { it.id }) { e ->
                    Row(Modifier.fillMaxWidth().clickable { onOpen(e.id) }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        // A 96.dp width at 16:9 gives a cover 54.dp high.
                        CoverImage(e.cover, e.title, Modifier.width(96.dp).aspectRatio(16f / 9f))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(e.title, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
                            Text(e.host.name, color = muted, fontSize = 13.sp)
                            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                StatusBadge(e.status)
                                Spacer(Modifier.width(8.dp))
                                // The start time goes through fmtStudioDate and is shown next to
                                // the status badge.
                                Text(fmtStudioDate(e.starts_at), color = muted, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
