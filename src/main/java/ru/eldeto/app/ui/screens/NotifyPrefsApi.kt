package ru.eldeto.app.ui.screens

import kotlinx.serialization.json.JsonObject
import ru.eldeto.app.core.Session
import ru.eldeto.app.data.Net

/** Calls book_api.php with the notify_prefs / notify_prefs_save actions. */
internal object NotifyPrefsApi {

    private val token: String get() = Session.token.value ?: ""

    /** Reads the labels and the stored values. A key may be missing in `prefs`; its value is then read as false. */
    suspend fun load(): PrefsLoad {
        val url = "${Net.base}book_api.php?action=notify_prefs" +
                "&access_token=" + token + "&_=" + System.currentTimeMillis()
        // A reply that is not a JSON object throws here, as do parse errors.
        val root = Net.json.parseToJsonElement(Net.getString(url)) as? JsonObject
            ?: error("bad json")
        val labels = root["labels"] as? JsonObject
        val prefs = root["prefs"] as? JsonObject
        val err = errorOf(root)
        // A blank label falls back to the key itself.
        val labelMap = LinkedHashMap<String, String>()
        labels?.forEach { (k, v) -> labelMap[k] = textOf(v).ifBlank { k } }
        // Stored keys without a label are shown under their key.
        prefs?.keys?.forEach { k -> if (k !in labelMap) labelMap[k] = k }
        val ok = flagOf(root["ok"])
        val rows = labelMap.map { (k, t) -> PrefRowItem(k, t) }
        // Keyed by labelMap, so every row has a value, including stored keys without a label.
        val values = labelMap.keys.associateWith { k -> flagOf(prefs?.get(k)) }
        return PrefsLoad(ok, rows, values, err.first, err.second)
    }

    /** `(errKey, hint)` on failure, or null when the server confirmed the change. */
    suspend fun save(key: String, value: Boolean): Pair<String, String>? {
        val url = "${Net.base}book_api.php?action=notify_prefs_save"
        val raw = Net.postForm(url, mapOf(key to (if (value) "1" else "0"), "access_token" to token))
        val obj = Net.json.parseToJsonElement(raw) as? JsonObject
        // A reply that is not an object reaches errorOf as null.
        return if (flagOf(obj?.get("ok"))) null else errorOf(obj)
    }
}
