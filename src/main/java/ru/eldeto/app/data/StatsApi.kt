package ru.eldeto.app.data

/** Клиент для /app_ping.php — стата посещаемости экранов приложения. */
object StatsApi {

    private const val PING_URL = "https://stats.example/app_ping.php"

    /**
     * Шлём "провёл X секунд на экране Y". Best-effort — ошибки глотаем молча.
     */
    suspend fun screenPing(screen: String, secs: Int, device: String = "", ver: String = "") {
        // Blank screen names and non-positive durations return early without sending anything.
        if (screen.isBlank() || secs <= 0) return
        // Any error from the post is swallowed, so a ping never throws to the caller.
        runCatching {
            Net.postForm(
                PING_URL,
                mapOf(
                    "screen" to screen,
                    "secs"   to secs.toString(),
                    "device" to device,
                    "ver"    to ver
                )
            )
        }
    }
}
