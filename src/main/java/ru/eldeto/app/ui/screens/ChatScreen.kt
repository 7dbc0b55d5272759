/*
 * Chooses what the Messages tab shows from the session token. Session.token is collected as
 * Compose state, so the screen recomposes whenever the token changes. Sign-in itself is left to
 * the caller through onLogin.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import ru.eldeto.app.data.Net
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.eldeto.app.core.Session
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

/**
 * Вкладка «Сообщения». Личные сообщения — требуется вход.
 * Гостям — заглушка с кнопкой «Войти», после входа — веб-страница сообщений.
 */
@Composable
fun ChatScreen(onLogin: () -> Unit) {
    // Because the token is collected here, a login or logout that updates Session.token switches
    // branches without the caller having to call this screen again.
    val token by Session.token.collectAsState()
    // A null token and an empty string both count as signed out, so a cleared token brings back
    // the prompt instead of the web page.
    if (token.isNullOrEmpty()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BrandHeader("Сообщения")
            // This inner column fills the space below the header and centres the prompt, while the
            // outer column keeps the header at the top-left.
            Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon has no content description, so screen readers skip it.
                Icon(Icons.Filled.Chat, null, Modifier.size(60.dp), tint = brand)
                Text("Личные сообщения", Modifier.padding(top = 10.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Войдите, чтобы переписываться с авторами и читателями.",
                    Modifier.padding(top = 6.dp),
                    color = muted,
                    fontSize = 13.sp,
                )
                // The button does no navigation of its own: onLogin is passed straight through.
                Button(
                    onClick = onLogin,
                    modifier = Modifier.padding(top = 18.dp).height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = brand),
                ) { Text("Войти") }
            }
        }
    } else {
        // Signed-in users see the messages page through TabWebScreen, with the tab title passed
        // alongside it.
        TabWebScreen("${Net.base}index.php?link1=messages", "Чат")
    }
}
