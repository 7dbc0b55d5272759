/*
 * Creates a promo link from the trimmed URL and always clears busy once the call returns or
 * throws.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi

internal suspend fun linksCardCreate(
    url: MutableState<String>,
    onReload: () -> Unit,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
) {
    val u = url.value.trim()
    val r = runCatching { BookApi.promoLinkCreate(u) }.getOrNull()
    busy.value = false
    // On success the field is emptied and the list reloaded. A blank error text gets a fallback,
    // and a missing response or error text shows the no-network message.
    if (r?.ok == true) { url.value = ""; msg.value = "✓ Ссылка создана"; onReload() }
    else msg.value = r?.e?.ifBlank { "Не удалось создать" } ?: "Нет сети"
}
