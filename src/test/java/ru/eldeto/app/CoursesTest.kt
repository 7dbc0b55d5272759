/*
 * Tests the course screens by composing each one directly inside EldeToTheme, with its callbacks
 * captured in local variables, against the stub server. Before a screen is shown, the stub's state
 * is seeded with the reader's enrolments, finished lessons, quiz tries and homework. The tests
 * then check both the texts on screen and what the screen wrote back into that state. Progress
 * keys in the stub are pairs of the reader's id and a course or lesson id.
 */
package ru.eldeto.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.eldeto.app.core.Session
import ru.eldeto.app.ui.screens.CourseScreen
import ru.eldeto.app.ui.screens.CoursesScreen
import ru.eldeto.app.ui.screens.KursAnketaScreen
import ru.eldeto.app.ui.screens.LessonScreen
import ru.eldeto.app.ui.theme.EldeToTheme
import ru.eldeto.stub.StubState

/** Courses (issue 10): the screens have no place in the app yet, so each test shows its screen as content. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoursesTest {
    @get:Rule(order = 0) val stub = StubRule()
    /**
     * This rule provides its own host activity, since the screens are set with setContent rather
     * than reached through the app.
     */
    @get:Rule(order = 1) val rule = createComposeRule()

    private val state get() = stub.server.state
    /**
     * The reader's id is the first half of every progress key below.
     */
    private val reader get() = state.user("reader").id

    /**
     * Scrolls first because the screens are long. It does not wait, so callers wait for a text
     * that may not be loaded yet.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Shows LessonScreen; opening another lesson switches the screen to it, as a caller would. */
    private fun showLesson(first: Int) {
        rule.setContent {
            // The lesson id is state inside the content, so when onOpenLesson switches it,
            // LessonScreen recomposes with the new lesson.
            var id by mutableIntStateOf(first)
            EldeToTheme { LessonScreen(id, onOpenLesson = { id = it }, onOpenCourse = {}, onLogin = {}, onBack = {}) }
        }
    }

    @Test
    fun coursesListOpensACourse() {
        stub.signIn()
        // The opened course's id is caught from the callback; 0 means none yet.
        var opened = 0
        rule.setContent { EldeToTheme { CoursesScreen(onOpenCourse = { opened = it }, onLogin = {}, onBack = {}) } }
        rule.waitForText("Основы прозы: от идеи до сцены")
        tap("Основы прозы: от идеи до сцены")
        assertEquals(1, opened)
    }

    @Test
    fun enrolTurnsOnTheScheduleAndGetsTheCertificate() {
        stub.signIn()
        // Everything the certificate asks for, done before enrolling.
        listOf(101, 102, 103).forEach { state.lessonsDone.add(reader to it) }
        state.quizTries[reader to 101] = StubState.QuizTry(score = 100, tries = 1)
        state.homework[reader to 102] = StubState.Homework("сцена", 1, status = "done", score = 80, passed = true)
        // Catches the URL and title the screen asks to open.
        var web: Pair<String, String>? = null
        rule.setContent {
            EldeToTheme { CourseScreen(1, onOpenLesson = {}, onOpenAnketa = {}, onOpenWeb = { u, t -> web = u to t }, onLogin = {}, onBack = {}) }
        }
        rule.waitForText("Записаться бесплатно")
        tap("Записаться бесплатно")
        rule.waitForText("Заниматься два раза в неделю")
        tap("Заниматься два раза в неделю")
        rule.waitForText("Занимаемся по вторникам и пятницам в 19:00", substring = true)
        // Choosing the twice-a-week option sets plan on the reader's enrolment in course 1.
        assertTrue(state.enrolments.getValue(reader to 1).plan)
        tap("Запросить сертификат")
        rule.waitForText("№ EL-1-0001")
        tap("Открыть сертификат")
        // The certificate link is the stub base plus kurs/cert/ and the certificate number.
        assertEquals(stub.server.base + "kurs/cert/EL-1-0001" to "Сертификат", web)
    }

    @Test
    fun lessonDoneOpensTheNextLesson() {
        stub.signIn()
        // A default enrolment in course 1 is enough to open its first lesson.
        state.enrolments[reader to 1] = StubState.Enrolment()
        showLesson(101)
        rule.waitForText("Откуда берутся истории")
        tap("Занятие пройдено")
        rule.waitForText("Пройдено")
        // Marking the lesson done is stored on the stub, and Далее then opens lesson 102.
        assertTrue((reader to 101) in state.lessonsDone)
        tap("Далее →")
        rule.waitForText("Герой и его желание")
        tap("← Назад")
        rule.waitForText("Откуда берутся истории")
    }

    @Test
    fun questionnaireSavesTheAnswersAndShowsTheMap() {
        stub.signIn()
        rule.setContent { EldeToTheme { KursAnketaScreen(onDone = {}, onLogin = {}, onBack = {}) } }
        rule.waitForText("Собрать мою карту")
        tap("Диалоги")
        tap("Дописать книгу")
        tap("Собрать мою карту")
        rule.waitForText("Ваша карта")
        rule.waitForText("• Диалоги")
        rule.waitForText("Цель: Дописать книгу")
        // Choosing Диалоги stores dialog under the hard key of the reader's answers.
        assertEquals("dialog", state.anketaAnswers.getValue(reader)["hard"])
    }

    @Test
    fun quizIsScoredAndCanBeRetaken() {
        stub.signIn()
        state.enrolments[reader to 1] = StubState.Enrolment()
        showLesson(101)
        rule.waitForText("Проверьте себя")
        tap("С героя, который чего-то хочет")
        tap("Проверить")
        // Checking with a question unanswered is refused.
        rule.waitForText("Ответьте на все вопросы")
        tap("Ссора героев")
        tap("Проверить")
        // One right answer of two is 50%, under the 60% needed, so the quiz fails.
        rule.waitForText("Правильных 1 из 2 — 50%. Нужно 60%, попробуйте ещё раз.")
        tap("Попробовать ещё раз")
        tap("С героя, который чего-то хочет")
        tap("То, что стоит между героем и целью")
        tap("Проверить")
        rule.waitForText("Правильных 2 из 2 — 100%. Тест сдан.")
        // The refused check did not count: two scored tries are stored.
        assertEquals(2, state.quizTries.getValue(reader to 101).tries)
    }

    @Test
    fun sentHomeworkIsPolledUntilReviewed() {
        stub.signIn()
        state.enrolments[reader to 1] = StubState.Enrolment()
        state.lessonsDone.add(reader to 101)
        showLesson(102)
        rule.waitForText("Домашняя работа")
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput(
            "Она бежала к поезду, а кондуктор уже закрывал двери и не хотел её ждать ни секунды.")
        tap("Сдать работу")
        rule.waitForText("Работа у куратора — разбор появится здесь")
        // The test clock is moved 13 seconds ahead so the screen checks the homework again. The
        // reviewed status is then expected both on screen and on the stub.
        rule.mainClock.advanceTimeBy(13_000)
        rule.waitForText("Работа принята", substring = true)
        assertEquals("done", state.homework.getValue(reader to 102).status)
    }

    @Test
    fun lockedLessonOpensOnlyAfterEnrolmentAndThePreviousOne() {
        stub.signIn()
        showLesson(102)
        // Without an enrolment, lesson 102 is locked. After enrolling it stays locked until lesson
        // 101 is done, and Повторить reloads it each time.
        rule.waitForText("Запишитесь на курс, чтобы открыть занятие")
        state.enrolments[reader to 1] = StubState.Enrolment()
        rule.onNodeWithText("Повторить").performClick()
        rule.waitForText("Занятие откроется, когда пройдёте предыдущее")
        state.lessonsDone.add(reader to 101)
        rule.onNodeWithText("Повторить").performClick()
        rule.waitForText("Герой и его желание")
    }

    @Test
    fun expiredSessionOffersLogin() {
        // The saved token never came from stub.signIn, and the courses list must report the
        // session as expired.
        runBlocking { Session.save("expired") }
        rule.setContent { EldeToTheme { CoursesScreen(onOpenCourse = {}, onLogin = {}, onBack = {}) } }
        rule.waitForText("Сессия истекла. Войдите заново, чтобы продолжить курс")
    }
}
