/*
 * Shows which site notifications the signed-in user receives and saves each switch as it is
 * flipped. A LaunchedEffect loads the labels and stored values, and the body renders one of four
 * states in priority order: login prompt, error with retry, loader, or the list of rows. Flipping
 * a row updates the screen at once and launches saveToggle in the background. The screen shares
 * its busy, banner, stored and authRequired holders with saveToggle, so the save's outcome reaches
 * the screen through them.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

// ── «Что присылать»: какие уведомления сайт присылает ──

@Composable
fun NotifyPrefsScreen(onBack: () -> Unit, onLogin: () -> Unit) {
    val scope = rememberCoroutineScope()
    // One Mutex for the whole screen, kept across recompositions and handed to every saveToggle
    // call.
    val saveLock = remember { Mutex() }
    // Keys whose save is still running; while a key is here its row is disabled and shows a
    // spinner.
    val busy = remember { mutableStateOf(setOf<String>()) }
    val banner = remember { mutableStateOf<Banner?>(null) }
    // Current value per key; a key missing from the map reads as off, because rows compare with
    // `== true`.
    val stored = remember { mutableStateOf(mapOf<String, Boolean>()) }
    val authRequired = remember { mutableStateOf(false) }
    var rows by remember { mutableStateOf<List<PrefRowItem>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Bumping this counter, as the error view's retry does, restarts the load effect.
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(reload) {
        // Clearing both first makes a retry show the loader instead of the old error.
        rows = null; err = null
        runCatching { NotifyPrefsApi.load() }
            .onSuccess { r ->
                when {
                    // An "auth" code wins even over ok, and rows stay null; the auth branch is
                    // checked first, so the loader never shows.
                    r.errCode == "auth" -> authRequired.value = true
                    // A blank server message falls back to the default text.
                    !r.ok -> err = r.errMsg.ifBlank { "Не удалось загрузить настройки" }
                    else -> { stored.value = r.values; rows = r.rows }
                }
            }
            .onFailure { err = friendlyError(it) }
    }

    Column(Modifier.fillMaxSize()) {
        BrandHeader("Что присылать", onBack = onBack)
        // Green for a success banner, the brand colour for a failure.
        banner.value?.let { Text(it.text, color = if (it.ok) Color(0xFF2E9E46) else brand, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) }
        when {
            authRequired.value -> Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Войдите, чтобы выбрать, что присылать", color = muted, fontSize = 14.sp, modifier = Modifier.padding(bottom = 16.dp))
                Button(onLogin, colors = ButtonDefaults.buttonColors(containerColor = brand)) { Text("Войти") }
            }
            err != null -> ErrorView(err!!) { reload++ }
            rows == null -> CenterLoading()
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                rows!!.forEach { row ->
                    val on = stored.value[row.key] == true
                    // Ends in Unit so the lambda is (Boolean) -> Unit rather than returning the
                    // Job, and it serves both the row and the switch. It passes saveToggle the new
                    // value and the value `on` read before the change.
                    val toggle = { next: Boolean ->
                        busy.value = busy.value + row.key
                        stored.value = stored.value + (row.key to next)
                        scope.launch { saveToggle(row.key, next, on, saveLock, busy, banner, stored, authRequired) }
                        Unit
                    }
                    // Blocks a second tap on the same key until its save finishes.
                    val saving = row.key in busy.value
                    Row(Modifier.fillMaxWidth().toggleable(on, enabled = !saving, role = Role.Switch, onValueChange = toggle)
                        .padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(row.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        if (saving) CircularProgressIndicator(Modifier.size(22.dp), color = brand, strokeWidth = 2.dp)
                        else BrandSwitch(on, toggle)
                    }
                }
            }
        }
    }
}
