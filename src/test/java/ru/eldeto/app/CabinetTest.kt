/*
 * Tests the writer's cabinet and the book import flow under Robolectric against the stub server.
 * Each test signs in as the author and opens the cabinet from the profile, as a user would, then
 * checks the on-screen texts. The import tests paste a link, preview it with Проверить, confirm
 * authorship with the one toggle, and send it with Перенести. The stub's imports list holds the
 * daily quota the screen reports.
 */
package ru.eldeto.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.eldeto.app.core.Session
import ru.eldeto.stub.StubState

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class CabinetTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /** Profile → «Кабинет писателя», as the user gets there. */
    private fun showCabinet() {
        launchApp()
        rule.onNodeWithText("Профиль").performClick()
        // The cabinet entry may sit below the fold of the profile, so it is scrolled to before the
        // click.
        rule.onNodeWithText("Кабинет писателя").performScrollTo().performClick()
    }

    private fun showImport() {
        showCabinet()
        rule.waitForText("Перенести книгу с другой площадки")
        rule.onNodeWithText("Перенести книгу с другой площадки").performClick()
    }

    private fun preview(url: String, title: String) {
        rule.onNode(hasSetTextAction()).performTextInput(url)
        rule.onNodeWithText("Проверить").performClick()
        // The preview shows its success and its error both as text, so the caller passes whichever
        // it expects.
        rule.waitForText(title)
    }

    @Test
    fun cabinetListsMyBooksAndOpensChaptersWithTheirStates() {
        stub.signIn("author")
        showCabinet()
        rule.waitForText("Ночной трамвай")
        rule.onNodeWithText("Ледяной трон").assertExists()
        rule.onNodeWithText("Черновик").assertExists()
        rule.onNodeWithText("1 в плане").assertExists()
        rule.onNodeWithText("Ночной трамвай").performClick()
        rule.waitForText("Глава 4. Последняя остановка")
        // Chapter states are picked out of all the screen texts by their three forms. A scheduled
        // chapter reads «выйдет DD.MM в HH:MM».
        val states = rule.screenTexts().filter { it.matches(Regex("опубликована|черновик|выйдет \\d\\d\\.\\d\\d в \\d\\d:\\d\\d")) }
        // Only the first word is compared, so the test does not depend on the scheduled date and
        // time.
        assertEquals(listOf("опубликована", "опубликована", "опубликована", "выйдет", "черновик"), states.map { it.substringBefore(' ') })
    }

    @Test
    fun importPreviewsImportsAndOpensTheDraft() {
        stub.signIn("author")
        showCabinet()
        rule.waitForText("Перенести книгу с другой площадки")
        rule.onNodeWithText("Перенести книгу с другой площадки").performClick()
        rule.waitForText("Сегодня перенесено: 0 из 2")
        preview("https://author.today/work/204518", "Хроники Серого перевала")
        // The only toggle is the authorship confirmation. Перенести stays disabled until it is on.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Перенести").performScrollTo().performClick()
        rule.waitForText("Черновик «Хроники Серого перевала» создан и ушёл на модерацию.")
        rule.onNodeWithText("Открыть черновик").performClick()
        rule.waitForText("Глав пока нет. Добавьте первую!")
        // Back from the draft returns to the cabinet, which now lists the new book.
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.waitForText("Хроники Серого перевала")
        rule.onNodeWithText("Перенести книгу с другой площадки").performClick()
        // The import counted against today's limit of 2.
        rule.waitForText("Сегодня перенесено: 1 из 2")
    }

    @Test
    fun importIsRefusedOnceTheDailyQuotaIsUsed() {
        stub.signIn("author")
        val author = stub.server.state.user("author")
        // Two imports stamped with the current time in seconds fill the quota before the screen
        // opens.
        repeat(2) { stub.server.state.imports.add(StubState.Imported(author.id, 0, System.currentTimeMillis() / 1000)) }
        showImport()
        rule.waitForText("Сегодня перенесено: 2 из 2 — лимит на сутки исчерпан")
        preview("https://litmarket.ru/books/dom-u-reki", "Дом у реки")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Перенести").performScrollTo().performClick()
        rule.waitForText("Лимит переносов на сутки исчерпан", substring = true)
        // A refused import creates no draft.
        rule.onNodeWithText("Открыть черновик").assertDoesNotExist()
    }

    @Test
    fun importWaitsForTheAuthorshipConfirmation() {
        stub.signIn("author")
        showImport()
        preview("https://litmarket.ru/books/dom-u-reki", "Дом у реки")
        rule.onNodeWithText("Перенести").assertIsNotEnabled()
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Перенести").assertIsEnabled()
    }

    @Test
    fun anEmptyOrNonBookUrlShowsTheError() {
        stub.signIn("author")
        showImport()
        // Checking with an empty field gives the empty-link error.
        rule.onNodeWithText("Проверить").performClick()
        rule.waitForText("Вставьте ссылку на книгу")
        // A link to a profile page, not a book, gives the no-book message and no import button.
        preview("https://author.today/u/severov", "По ссылке не нашлось книги")
        rule.onNodeWithText("Перенести").assertDoesNotExist()
    }

    @Test
    fun aGuestIsAskedToLogIn() {
        stub.signIn("author")
        showCabinet()
        rule.waitForText("Ночной трамвай")
        Session.token.value = null          // the session ends while the cabinet is open
        // The cabinet reacts to the token disappearing by offering login, which leads to the Вход
        // screen.
        rule.waitForText("Войти")
        rule.onNodeWithText("Войти").performClick()
        rule.waitForText("Вход")
    }
}
