package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.AuthApi
import ru.eldeto.app.ui.theme.brand

/** Sign-in with the site's login and password; the session is saved and the screen closes. */
@Composable
fun LoginScreen(onBack: () -> Unit, onRegister: () -> Unit) {
    val scope = rememberCoroutineScope()
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        BrandHeader("Вход", onBack)
        Column(Modifier.padding(16.dp)) {
            OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("Логин или e-mail") }, singleLine = true)
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Пароль") },
                singleLine = true, visualTransformation = PasswordVisualTransformation())
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
            Button(
                onClick = {
                    if (login.isBlank() || password.isBlank()) { error = "Введите логин и пароль"; return@Button }
                    busy = true; error = null
                    scope.launch {
                        runCatching { AuthApi.login(login.trim(), password) }
                            .onSuccess { r ->
                                val t = r.access_token
                                if (r.api_status == "200" && !t.isNullOrEmpty()) { Session.save(t); onBack() }
                                else error = r.errors?.error_text?.ifBlank { null } ?: "Не удалось войти"
                            }
                            .onFailure { error = it.friendlyError() }
                        busy = false
                    }
                },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = brand),
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            ) { Text("Войти") }
            TextButton(onClick = onRegister, modifier = Modifier.fillMaxWidth()) { Text("Регистрация", color = brand) }
        }
    }
}
