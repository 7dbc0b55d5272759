/*
 * Sends the trimmed counter ID to the server and reports the outcome in a short toast.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi

internal suspend fun metricaTabSave(
    ctx: Context,
    busy: MutableState<Boolean>,
    counter: MutableState<String>,
) {
    val t = counter.value.trim()
    val r = runCatching { BookApi.promoMetrica(t) }.getOrNull()
    // runCatching turns exceptions into null, so a network failure and a rejection both show the
    // failure text. busy is reset before the toast either way.
    busy.value = false
    Toast.makeText(
        ctx,
        if (r?.ok == true) "Счётчик сохранён" else "Не удалось сохранить",
        Toast.LENGTH_SHORT,
    ).show()
}
