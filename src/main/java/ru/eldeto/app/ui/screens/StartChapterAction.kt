/*
 * Captures a chapter index and everything startChapter needs, so the call can be handed around as
 * a no-argument click callback.
 */
package ru.eldeto.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class StartChapterAction(private val index: Int, private val response: NrResp, private val context: Context, private val noteState: MutableState<String>, private val person: NrPerson, private val covers: Map<Int, String>) : () -> Unit {
    override fun invoke() {
        startChapter(response, context, noteState, person, covers, index)
    }
}
