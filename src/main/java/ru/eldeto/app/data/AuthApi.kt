/*
 * Logs a user in by posting credentials as form fields to the user_login endpoint through Net,
 * then decodes the reply into LoginResp.
 */
package ru.eldeto.app.data

object AuthApi {
    suspend fun login(username: String, password: String): LoginResp {
        val raw = Net.postForm(
            Net.base + "app_api.php?type=user_login",
            mapOf(
                "application" to "windows_app",
                "type" to "user_login",
                "server_key" to "YOUR_SERVER_KEY",
                "username" to username,
                "password" to password,
            )
        )
        // A blank body is rejected before decoding, so callers get a clear message instead of a
        // JSON parse error.
        if (raw.isBlank()) throw IllegalStateException("Пустой ответ сервера авторизации")
        return Net.json.decodeFromString(LoginResp.serializer(), raw)
    }
}
