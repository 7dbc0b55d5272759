/*
 * Submits a book to a contest through BookApi and reports the outcome: a toast and onDone on
 * success, otherwise an error text written into msg.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.BookApi
import ru.eldeto.app.data.ContestFull

internal suspend fun enterContest(
    ctx: Context,
    c: ContestFull, bid: Int,
    busy: MutableState<Boolean>, msg: MutableState<String>, onDone: () -> Unit,
) {
    // Any thrown error becomes null and falls through to the "Нет сети" text. A response with a
    // blank e gets the generic failure text instead.
    val r = try { BookApi.contestEnter(c.id, bid) } catch (_: Throwable) { null }
    // busy is cleared before the result is examined, on both the success and the failure path.
    busy.value = false
    if (r?.ok == true) {
        Toast.makeText(ctx, r.msg.ifBlank { "Подано" }, Toast.LENGTH_SHORT).show()
        onDone()
    } else msg.value = r?.e?.ifBlank { "Не удалось подать" } ?: "Нет сети"
}
