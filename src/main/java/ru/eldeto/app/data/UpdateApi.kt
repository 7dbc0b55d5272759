/*
 * Asks the server's ping endpoint for the latest AppVersion.
 */
package ru.eldeto.app.data

import java.net.URLEncoder

/** Проверка обновлений. */
object UpdateApi {
    suspend fun latest(device: String = "", ver: String = ""): AppVersion {
        // Version is sent only with a non-empty device; otherwise no query.
        val q = if (device.isNotEmpty())
            "?d=" + URLEncoder.encode(device, "UTF-8") + "&v=" + URLEncoder.encode(ver, "UTF-8")
        else ""
        val raw = Net.getString(Net.base + "app_ping.php$q")
        return Net.json.decodeFromString<AppVersion>(raw)
    }
}
