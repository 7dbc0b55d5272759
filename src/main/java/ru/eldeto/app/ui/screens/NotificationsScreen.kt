/*
 * Shows the signed-in user's notification list. A LaunchedEffect keyed on the session token and a
 * reload counter loads notifications from BookApi into local state. If the response reports any
 * unseen notifications, it tells the server they are now seen. The screen then shows one of five
 * states in a fixed order: login prompt, loading, error with retry, empty message or list. Tapping
 * a row passes that notification's url and text to onOpenWeb.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.NotifItem
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * The timestamp is in seconds, because it is compared with the current time in milliseconds
 * divided by 1000. A month is counted as 30 days. For example, d = 7200 gives "2 ч назад" and d =
 * 5184000 gives "2 мес назад". A timestamp in the future gives a negative d, which falls into
 * "только что".
 */
private fun ago(ts: Long): String {
    if (ts <= 0L) return ""
    val now = System.currentTimeMillis() / 1000
    val d = now - ts
    return when {
        d < 60 -> "только что"
        d < 3600 -> "${d / 60} мин назад"
        d < 86400 -> "${d / 3600} ч назад"
        d < 86400 * 30 -> "${d / 86400} дн назад"
        else -> "${d / (86400 * 30)} мес назад"
    }
}

@Composable
fun NotificationsScreen(onOpenWeb: (String, String) -> Unit, onLogin: () -> Unit, onBack: () -> Unit) {
    // Collecting the session token as state means that logging in or out recomposes the screen and
    // restarts the effect below.
    val token by Session.token.collectAsState()
    var items by remember { mutableStateOf<List<NotifItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    // This counter is used only as an effect key; ErrorView's retry increments it to run the fetch
    // again.
    var reload by remember { mutableStateOf(0) }

    // When token or reload changes, the running fetch is cancelled and the effect starts again.
    LaunchedEffect(token, reload) {
        // With no token nothing is fetched, and loading is cleared so the spinner does not stay
        // on; the when below shows the login prompt first anyway.
        if (token.isNullOrEmpty()) { loading = false; return@LaunchedEffect }
        // err is cleared so that a retry does not keep showing the previous error while it loads.
        loading = true; err = null
        runCatching { BookApi.notifications() }
            .onSuccess { r ->
                items = r.items
                loading = false
                // A failure here is swallowed. The shown items keep the seen values from this
                // fetch, so unseen rows stay highlighted until the next load.
                if (r.unseen > 0) runCatching { BookApi.notifSeen() }
            }
            .onFailure { err = it.message ?: "Ошибка сети"; loading = false }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
            Text("Уведомления", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        }

        when {
            // Branch order matters: a missing token wins over loading, and loading wins over a
            // stale error.
            token.isNullOrEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.Notifications, null, modifier = Modifier.size(56.dp), tint = brand)
                    Text("Войдите, чтобы видеть уведомления", modifier = Modifier.padding(top = 12.dp, bottom = 16.dp), color = muted, fontSize = 14.sp)
                    Button(onLogin, colors = ButtonDefaults.buttonColors(containerColor = brand)) { Text("Войти") }
                }
            }
            loading -> CenterLoading()
            // err is a delegated var, so it cannot be smart-cast and needs !! here.
            err != null -> ErrorView(err!!) { reload++ }
            items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Пока нет уведомлений", color = muted)
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 6.dp)) {
                items(items) { n -> NotifRow(n) { onOpenWeb(n.url, n.text) } }
            }
        }
    }
}

@Composable
private fun NotifRow(n: NotifItem, onClick: () -> Unit) {
    // Only rows with seen == 0 get the faint brand tint.
    val bg = if (n.seen == 0) brand.copy(alpha = 0.06f) else Color.Transparent
    Row(
        Modifier.fillMaxWidth().background(bg).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty avatar URL falls back to the bell icon at the same 42dp size.
        if (n.avatar.isNotEmpty()) {
            AsyncImage(n.avatar, null, modifier = Modifier.size(42.dp).clip(CircleShape))
        } else {
            Icon(Icons.Filled.Notifications, null, modifier = Modifier.size(42.dp), tint = brand)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(n.text, maxLines = 3, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
            // This check skips the padded timestamp line when time is 0, because ago would return
            // an empty string.
            if (n.time > 0) Text(ago(n.time), color = muted, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        }
    }
}
