/*
 * Wraps one chapter index and its context as a no-argument callback. invoke forwards all captured
 * values to startChapter, with index passed last.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

class RadioArtistStartChapter(
    private val index: Int,
    private val resp: RaResp,
    private val ctx: Context,
    private val noteState: MutableState<String>,
    private val author: RaAuthor,
    private val covers: Map<Int, String>,
) : () -> Unit {
    override fun invoke() = startChapter(resp, ctx, noteState, author, covers, index)
}
