package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LessonMarkDoneAction(
	val act: () -> Unit,
	val scope: CoroutineScope,
	val doneBusy: MutableState<Boolean>,
	val doneMsg: MutableState<String>,
	val lessonId: Int,
	val done: MutableState<Boolean>,
) : Function0<Unit> {
  /**
   * Only forwards the captured state to lessonScreenLambda; no logic of its own.
   */
  override fun invoke() {
    lessonScreenLambda(act, scope, doneBusy, doneMsg, lessonId, done)
  }
}
