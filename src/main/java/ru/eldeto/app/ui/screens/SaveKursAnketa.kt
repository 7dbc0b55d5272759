/*
 * Sends the questionnaire's counts and picked option keys through BookApi, then writes the outcome
 * into the caller's Compose states: the card and message on success, an error text otherwise.
 */
package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.eldeto.app.data.AnketaMap
import ru.eldeto.app.data.BookApi

internal suspend fun saveKursAnketa(
    nums: MutableState<Map<String, Int>>,
    picks: MutableState<Map<String, Set<String>>>,
    saving: MutableState<Boolean>,
    card: MutableState<AnketaMap?>,
    saveMsg: MutableState<String?>,
    saveErr: MutableState<String?>
) {
    // A thrown exception becomes null, which takes the error branch below.
    val res = runCatching {
        val n = nums.value
        val p = picks.value
        // Absent counts go out as 0, and absent pick groups go out as empty lists.
        BookApi.kursAnketaSave(
            books = n["books"] ?: 0,
            stories = n["stories"] ?: 0,
            years = n["years"] ?: 0,
            age = n["age"] ?: 0,
            hard = p["hard"].orEmpty().toList(),
            block = p["block"].orEmpty().toList(),
            fuel = p["fuel"].orEmpty().toList(),
            want = p["want"].orEmpty().toList()
        )
    }.getOrNull()
    // Cleared before either branch, so saving ends on success and on failure alike.
    saving.value = false
    if (res?.ok == true) {
        // An empty map clears the card instead of showing it
        card.value = res.map?.takeIf { !it.empty }
        saveMsg.value = res.msg.ifBlank { "Карта собрана." }
    } else {
        saveErr.value = res?.error?.msg?.takeIf { it.isNotBlank() } ?: "Анкета не сохранилась"
    }
}
