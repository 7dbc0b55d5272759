package ru.eldeto.app.core

import android.content.Context
import java.util.UUID

object Device {
    /** Стабильный идентификатор устройства (32 hex-символа), создаётся один раз и хранится в настройках. */
    fun id(ctx: Context): String {
        val p = ctx.getSharedPreferences("la_device", Context.MODE_PRIVATE)
        var s = p.getString("id", null)
        // A stored empty string is replaced as well.
        if (s.isNullOrEmpty()) {
            // A UUID without its four dashes is exactly 32 hex chars, so take(32) keeps all.
            s = UUID.randomUUID().toString().replace("-", "").take(32)
            p.edit().putString("id", s).apply()
        }
        return s
    }
}
