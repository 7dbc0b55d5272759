package ru.eldeto.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.eldeto.app.data.KursHomework
import ru.eldeto.app.data.KursLessonFull
import ru.eldeto.app.data.KursLessonResp

private fun lessonOf(s: MutableState<KursLessonResp?>) = s.value

private fun flagOf5(s: MutableState<Boolean>): Boolean = s.value

private fun setFlag6(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun textOf8(s: MutableState<String>): String = s.value

private fun flagOf11(s: MutableState<Boolean>): Boolean = s.value

private fun setFlag12(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun intOf14(s: MutableIntState): Int = s.intValue

private fun flagOf17(s: MutableState<Boolean>): Boolean = s.value

private fun setFlag18(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun flagOf20(s: MutableState<Boolean>): Boolean = s.value

private fun setFlag21(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun textOf23(s: MutableState<String>): String = s.value

private fun homeworkOf26(s: MutableState<KursHomework?>): KursHomework? = s.value

private fun lessonCourseClick33(onCourse: (Int) -> Unit, resp: KursLessonResp) {
    onCourse(resp.course.id)
}

private fun lessonSubmitClick43(
    onSubmit: () -> Unit,
    scope: CoroutineScope,
    gpiPosting: MutableState<Boolean>,
    gpiResult: MutableState<String>,
    lessonId: Int,
    canShowGpi: MutableState<Boolean>,
) {
    // Ignore taps while a submission is already in flight.
    if (flagOf20(gpiPosting)) return
    // Set before launching so a second tap, even in the same frame, hits the guard above and
    // returns.
    setFlag21(gpiPosting, true)
    // Cleared so the previous result is not shown while the new submission runs.
    gpiResult.value = ""
    onSubmit()
    // Runs asynchronously: this function returns before the submission finishes.
    scope.launch(
        block = lessonSubmitBlock(lessonId, gpiPosting, canShowGpi, gpiResult)
    )
}

private fun lessonPrevClick45(onBack: () -> Unit, onLesson: (Int?) -> Unit, lesson: KursLessonFull) {
    // onBack runs before onLesson, so the current screen is left before the neighbour is
    // requested.
    onBack()
    val cur = lesson
    // prev is passed even when null; onLesson takes Int? and handles that case.
    onLesson(cur.prev)
}

private fun lessonNextClick47(onBack: () -> Unit, onLesson: (Int?) -> Unit, lesson: KursLessonFull) {
    onBack()
    val cur = lesson
    onLesson(cur.next)
}
