package ru.eldeto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.eldeto.app.data.KursHomework
import ru.eldeto.app.data.KursLessonResp
import ru.eldeto.app.data.KursQuizResp
import ru.eldeto.app.ui.theme.brand
import ru.eldeto.app.ui.theme.muted

// Small state readers and writers used by the lesson, audio, quiz and homework blocks.
fun lessonScreenAction(
    onClick: () -> Unit,
    scope: CoroutineScope,
    state: MutableState<*>,
    state1: MutableState<*>,
    index: Int,
    state2: MutableState<*>,
): Unit = lessonScreenAction42(onClick, scope, state, state1, index, state2)

private fun homeworkBlockReadText(state: MutableState<String>): String = state.value

private fun homeworkBlockReadFlag(state: MutableState<Boolean>): Boolean = state.value

private fun homeworkBlockWriteFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun homeworkBlockReadDraft(state: MutableState<String>): String = state.value

private fun homeworkBlockReadNote(state: MutableState<String>): String = state.value

/**
 * Takes read-only State, so derived or read-only state can be passed as well as mutable state.
 */
private fun lessonScreenReadString(state: State<String>): String = state.value

/**
 * Passing null clears the stored lesson response.
 */
private fun lessonScreenWriteResp(state: MutableState<KursLessonResp?>, resp: KursLessonResp?) {
    state.value = resp
}

private fun lessonScreenWriteText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun lessonScreenWriteIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

/**
 * Accepts only non-null text, so this can fill a null state but never clear it back to null.
 */
private fun lessonScreenWriteString(state: MutableState<String?>, text: String) {
    state.value = text
}

private fun lessonScreenWriteHomework(state: MutableState<KursHomework?>, homework: KursHomework?) {
    state.value = homework
}

private fun lessonAudioBarReadText(state: State<String>): String = state.value

private fun lessonAudioBarWriteIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

/**
 * Writes through intValue, the same unboxed path as the index writer above.
 */
private fun lessonAudioBarWriteProgress(state: MutableIntState, index: Int) {
    state.intValue = index
}

/**
 * Compose reports a change only when a new value is assigned, so updated answers must arrive as a
 * new map, not as an edited copy of the current one.
 */
private fun quizBlockWriteAnswers(state: MutableState<Map<Int, Int>>, answers: Map<Int, Int>) {
    state.value = answers
}

/**
 * Passing null clears the stored quiz result.
 */
private fun quizBlockWriteResp(state: MutableState<KursQuizResp?>, resp: KursQuizResp?) {
    state.value = resp
}

private fun quizBlockWriteText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun homeworkBlockWriteText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun homeworkBlockWriteDraft(state: MutableState<String>, text: String) {
    state.value = text
}

private fun homeworkBlockWriteNote(state: MutableState<String>, text: String) {
    state.value = text
}

// Centered icon, message and a login button.
@Composable
private fun UrokLoginOffer(text: String, onClick: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it.
            Icon(Icons.Filled.School, null, modifier = Modifier.size(56.dp), tint = brand)
            Text(text, color = muted, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp, bottom = 16.dp))
            // The button label is fixed; only the message above it comes from the caller.
            Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = brand)) { Text("Войти в аккаунт") }
        }
    }
}
