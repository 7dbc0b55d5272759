/*
 * Provides two Compose screens: a generic placeholder with a header and a centred caption, and the
 * profile screen. The profile screen watches the session token and, whenever the token is
 * non-empty, fetches the current user through BookApi.me(). While logged out it offers only
 * sign-in; while logged in it shows the user's name, balance and account actions. Every navigation
 * action is handed to the caller through callbacks; the screen only handles logout itself, by
 * clearing the session.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.MeResp
import ru.eldeto.app.ui.theme.Accent
import ru.eldeto.app.ui.theme.Brand
import ru.eldeto.app.ui.theme.Muted

/** Универсальная заглушка: заголовок и подпись по центру. */
@Composable
fun StubScreen(title: String, subtitle: String) {
    Column(Modifier.fillMaxSize()) {
        BrandHeader(title)
        // The Box fills only the space left under the header, so the subtitle is centred in the
        // content area rather than on the whole screen.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(subtitle, color = Muted)
        }
    }
}

/**
 * Sign-out is the only action performed here; each other button just invokes the matching callback
 * supplied by the caller.
 */
@Composable
fun ProfileScreen(onLogin: () -> Unit, onLibrary: () -> Unit, onTopup: () -> Unit, onAccount: () -> Unit, onMore: () -> Unit, onNotifications: () -> Unit, onCabinet: () -> Unit) {
    // Reading the token as Compose state means every token change recomposes the screen and
    // restarts the effect below.
    val token by Session.token.collectAsState()
    // Stays null until a fetch succeeds, and is kept only in composition memory.
    var me by remember { mutableStateOf<MeResp?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on the token and cleared first, so a previous user's name and balance are never shown
    // after the token changes. A failed fetch is swallowed by runCatching, leaving me null.
    LaunchedEffect(token) {
        me = null
        if (!token.isNullOrEmpty()) runCatching { BookApi.me() }.onSuccess { me = it }
    }

    Column(Modifier.fillMaxSize()) {
        BrandHeader("Профиль")
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.AccountCircle, null, Modifier.size(72.dp), tint = Brand)
            Spacer(Modifier.height(12.dp))

            // A null token and an empty token are both treated as logged out.
            if (token.isNullOrEmpty()) {
                Text("Вы не вошли", color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Войдите, чтобы покупать книги, писать и заходить в студию", Modifier.padding(top = 6.dp), color = Muted, fontSize = 13.sp)
                Spacer(Modifier.height(18.dp))
                Button(onClick = onLogin, Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand)) { Text("Войти или зарегистрироваться", color = Color.White, fontWeight = FontWeight.Bold) }
            } else {
                // Falls back to a generic line while the fetch is pending or after it has failed.
                Text(me?.user?.name ?: "Вы вошли", color = MaterialTheme.colorScheme.onSurface, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                // The balance line appears only once the response carries a balance.
                me?.balance?.let { b ->
                    Spacer(Modifier.height(8.dp))
                    // Amounts are in kopecks and are divided by 100 to show rubles. The bonus part
                    // is appended only when bonus_kop is above zero, so a zero bonus adds nothing
                    // to the line.
                    Text("Баланс: ${b.main_kop / 100} ₽" + if (b.bonus_kop > 0) "  ·  бонусы ${b.bonus_kop / 100} ₽" else "",
                        color = Brand, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(22.dp))
                Button(onClick = onCabinet, Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand)) { Text("Полный кабинет на сайте", color = Color.White, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(10.dp))
                Button(onClick = onLibrary, Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand)) { Text("Моя библиотека", color = Color.White, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(10.dp))
                Button(onClick = onTopup, Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Accent)) { Text("Пополнить баланс", color = Color.White, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(10.dp))
                OutlinedButton(onClick = onNotifications, Modifier.fillMaxWidth().height(48.dp)) { Text("Уведомления") }
                Spacer(Modifier.height(10.dp))
                OutlinedButton(onClick = onAccount, Modifier.fillMaxWidth().height(48.dp)) { Text("Настройки аккаунта") }
                Spacer(Modifier.height(10.dp))
                // Session.clear() runs in the remembered scope. Once the token changes, this
                // branch switches to the logged-out view and the effect resets me.
                OutlinedButton(onClick = { scope.launch { Session.clear() } }, Modifier.fillMaxWidth().height(50.dp)) { Text("Выйти") }
            }
            Spacer(Modifier.height(14.dp))
            // Sits outside the if/else, so this button is shown both when logged in and when
            // logged out.
            OutlinedButton(onClick = onMore, Modifier.fillMaxWidth().height(48.dp)) { Text("Ещё") }
        }
    }
}
