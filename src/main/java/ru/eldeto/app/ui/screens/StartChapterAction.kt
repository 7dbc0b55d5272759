package ru.eldeto.app.ui.screens

/**
 * All arguments are fixed at construction. invoke passes them to startChapter with index moved to
 * the last position.
 */
internal class StartChapterAction(private val index: kotlin.Int, private val response: NrResp, private val context: android.content.Context, private val noteState: androidx.compose.runtime.MutableState<kotlin.String>, private val person: NrPerson, private val covers: kotlin.collections.Map<kotlin.Int, kotlin.String>) : () -> kotlin.Unit {
    override fun invoke() {
        
            startChapter(response, context, noteState, person, covers, index)
    }
}
